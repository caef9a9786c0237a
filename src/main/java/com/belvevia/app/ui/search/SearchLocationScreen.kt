/*
 * Search screen: a text field feeds every edit to the view model, whose searchResults, isSearching
 * and searchHistory flows are collected here and redrawn on each change. The list below shows live
 * results when there are any, otherwise the history under a header with a clear button, otherwise
 * nothing. Tapping a result or a history entry passes its name, subtitle and coordinates to
 * selectLocationFromSearch, and the back text clears results before returning to the map setup
 * screen. Only the typed query is local state; everything else comes from the view model.
 */
package com.belvevia.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvevia.app.ui.theme.IOSBlack
import com.belvevia.app.ui.theme.IOSOrange
import com.belvevia.app.ui.theme.IOSTertiaryDark
import com.belvevia.app.ui.theme.IOSTextPrimary
import com.belvevia.app.ui.theme.IOSTextSecondary
import com.belvevia.app.ui.viewmodel.AppScreen
import com.belvevia.app.ui.viewmodel.BelveViaViewModel

@Composable
fun SearchLocationScreen(viewModel: BelveViaViewModel) {
    val results by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    val history by viewModel.searchHistory.collectAsState()
    // remember keeps the query across recompositions only, so it starts empty each time this
    // screen enters the composition, even if the view model still holds results from an earlier
    // search.
    var query by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(IOSBlack)
            .statusBarsPadding()
    ) {
        // Header: back (left) and title
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes before padding, so the 4 dp around the text is part of the touch
            // target.
            Text(
                text = "Quay lại",
                color = IOSOrange,
                fontSize = 17.sp,
                modifier = Modifier
                    .clickable {
                        // clearSearchResults runs before navigating because non-empty results hide
                        // the history list below; results left over would show in its place on the
                        // next visit.
                        viewModel.clearSearchResults()
                        viewModel.navigateTo(AppScreen.MAP_SETUP)
                    }
                    .padding(4.dp)
            )
            Text(
                text = "Tìm địa điểm",
                color = IOSTextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 24.dp)
            )
        }

        // Each keystroke is sent to the view model, which ignores queries under two characters.
        TextField(
            value = query,
            onValueChange = {
                query = it
                viewModel.searchLocation(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = { Text("Nhập tên địa điểm, đường, quận…", color = IOSTextSecondary) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = IOSTextSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = IOSTextPrimary,
                unfocusedTextColor = IOSTextPrimary,
                focusedContainerColor = IOSTertiaryDark,
                unfocusedContainerColor = IOSTertiaryDark,
                cursorColor = IOSOrange,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // The bar appears between the field and the list only while isSearching is true, and it
        // pushes the list down by its height.
        if (isSearching) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = IOSOrange
            )
        }

        // As the last child, the list takes the remaining height, so long histories scroll inside
        // it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
        ) {
            // Results take the place of the history while there are any.
            if (results.isNotEmpty()) {
                // Result rows have no key, so Compose tracks them by position and a new result
                // list simply redraws the rows.
                items(results) { result ->
                    PlaceRow(result.title, result.subtitle) {
                        viewModel.selectLocationFromSearch(result.title, result.subtitle, result.latitude, result.longitude)
                    }
                }
            } else if (history.isNotEmpty()) {
                // The header is a list item itself, so it scrolls away with the entries; it
                // appears only when history is shown, never above results.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text("TÌM KIẾM GẦN ĐÂY", color = IOSTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        // Clearing history leaves results alone; the whole section disappears once
                        // the history flow emits an empty list.
                        Text(
                            text = "Xóa lịch sử",
                            color = IOSOrange,
                            fontSize = 13.sp,
                            modifier = Modifier.clickable { viewModel.clearSearchHistory() }
                        )
                    }
                }
                // History rows are keyed by id, so an entry that is added or removed shifts rows
                // instead of taking over another row's state.
                items(history, key = { it.id }) { entry ->
                    PlaceRow(entry.name, entry.subtitle) {
                        viewModel.selectLocationFromSearch(entry.name, entry.subtitle, entry.latitude, entry.longitude)
                    }
                }
            }
        }
    }
}

/**
 * Whole-row tap target; padding comes after clickable, so the 12 dp above and below also responds
 * to taps.
 */
@Composable
private fun PlaceRow(title: String, subtitle: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    ) {
        // Both lines are kept to a single line with an ellipsis, so every row has the same height
        // whatever the text length.
        Text(text = title, color = IOSTextPrimary, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(text = subtitle, color = IOSTextSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
