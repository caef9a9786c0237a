/*
 * Shows the saved destinations as a list of alarm rows, with a header that toggles edit mode and
 * starts setup of a new alarm. Rows come from the view model's allDestinations flow, which is
 * collected as Compose state, so the list redraws on every emission. Each row keeps its own switch
 * state, seeded from the destination's isEnabled flag. Switching an alarm on goes through the
 * caller's permission callback and runs only when that callback invokes the action it is given,
 * while switching off is applied at once. The screen-level isEditMode value is passed to every row
 * and decides whether their delete buttons show.
 */
package com.belvevia.app.ui.alarmlist

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvevia.app.domain.model.Destination
import com.belvevia.app.ui.theme.IOSBlack
import com.belvevia.app.ui.theme.IOSGreen
import com.belvevia.app.ui.theme.IOSOrange
import com.belvevia.app.ui.theme.IOSSwitchInactive
import com.belvevia.app.ui.theme.IOSTextDimmed
import com.belvevia.app.ui.theme.IOSTextPrimary
import com.belvevia.app.ui.theme.IOSTextSecondary
import com.belvevia.app.ui.viewmodel.BelveViaViewModel
import com.belvevia.app.util.LocationUtils

/**
 * onRequestPermissions receives the action to run once permissions are settled, and this screen
 * passes the enabling step only through it. Whether and when that action runs is up to the caller,
 * so an alarm may never be switched on from here.
 */
@Composable
fun AlarmListScreen(
    viewModel: BelveViaViewModel,
    onRequestPermissions: (() -> Unit) -> Unit
) {
    // The context is captured once per composition and handed to openNewAlarmSetup and
    // toggleAlarm.
    val context = LocalContext.current
    // collectAsState is called with no initial value, so allDestinations is a StateFlow, and its
    // current value is shown on the first frame.
    val destinations by viewModel.allDestinations.collectAsState()
    // Held with plain remember, not rememberSaveable, so edit mode goes back to off when the
    // activity is recreated. The single flag is shared by every row.
    var isEditMode by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(IOSBlack),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header: Edit (left) and Add (right)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the text flips isEditMode. The label shows the done text while editing
                // and the edit text otherwise.
                Text(
                    text = if (isEditMode) "Xong" else "Sửa",
                    color = IOSOrange,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier
                        .clickable { isEditMode = !isEditMode }
                        .padding(4.dp)
                )
                // Starting a new alarm needs the context, and it goes straight to the view model
                // with no permission request.
                IconButton(
                    onClick = { viewModel.openNewAlarmSetup(context) },
                    modifier = Modifier.size(36.dp)
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Thêm báo thức", tint = IOSOrange, modifier = Modifier.size(28.dp))
                }
            }

            // The large title and the section header are lazy items rather than fixed views, so
            // they scroll away with the rows. The 40dp bottom padding keeps the last row clear of
            // the screen edge.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                contentPadding = PaddingValues(bottom = 40.dp)
            ) {
                item {
                    // Large title
                    Text(
                        text = "Báo Thức",
                        modifier = Modifier.padding(top = 8.dp, bottom = 20.dp, start = 6.dp),
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        color = IOSTextPrimary
                    )
                }

                // Section Header
                item {
                    Text(
                        text = "BÁO THỨC",
                        modifier = Modifier.padding(top = 12.dp, bottom = 12.dp, start = 8.dp),
                        color = IOSTextSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal,
                        letterSpacing = 0.5.sp
                    )
                }

                // With no destinations, a single placeholder row is drawn in place of the items,
                // and the header and title stay visible.
                if (destinations.isEmpty()) {
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Chưa có báo thức nào",
                                color = IOSTextDimmed,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Normal
                            )
                        }
                    }
                } else {
                    // Items are keyed by id, so a row keeps its own switch state while the list is
                    // re-sorted or changed. That state follows isEnabled: it is seeded again
                    // whenever the stored flag changes.
                    items(destinations, key = { it.id }) { dest ->
                        var alarmActive by remember(dest.id, dest.isEnabled) { mutableStateOf(dest.isEnabled) }

                        AnimatedVisibility(
                            visible = true
                        ) {
                            // The row is given the local alarmActive value rather than
                            // dest.isEnabled, so the switch can change before the stored flag
                            // does.
                            IOSAlarmRow(
                                destination = dest,
                                isActive = alarmActive,
                                isEditMode = isEditMode,
                                onToggle = { isActive ->
                                    if (isActive) {
                                        // The switch is controlled by alarmActive, so until this
                                        // lambda runs it stays off. If permissions are refused and
                                        // the lambda is never called, both the stored alarm and
                                        // the switch stay disabled.
                                        onRequestPermissions {
                                            viewModel.toggleAlarm(dest, true, context)
                                            alarmActive = true
                                        }
                                    } else {
                                        // Turning an alarm off needs no permission and is applied
                                        // at once, and so is the local switch state.
                                        viewModel.toggleAlarm(dest, false, context)
                                        alarmActive = false
                                    }
                                },
                                onRowClick = {
                                    viewModel.editAlarmOnMap(dest)
                                },
                                onDelete = {
                                    viewModel.deleteDestination(dest)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds no state of its own: what it shows comes from its parameters, and every tap is reported
 * through the three callbacks. The owner must update isActive for the switch to move.
 */
@Composable
fun IOSAlarmRow(
    destination: Destination,
    isActive: Boolean,
    isEditMode: Boolean,
    onToggle: (Boolean) -> Unit,
    onRowClick: () -> Unit,
    onDelete: () -> Unit
) {
    // The children are laid out from left to right as the optional delete button, the text column
    // (which takes all the width left over), and the switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Delete button, shown only in edit mode
        AnimatedVisibility(visible = isEditMode) {
            // Tapping calls onDelete directly; the button exists only while isEditMode is true.
            IconButton(
                onClick = onDelete,
                modifier = Modifier.padding(end = 8.dp)
            ) {
                Icon(
                    Icons.Default.RemoveCircle,
                    contentDescription = "Xóa",
                    tint = Color.Red,
                    modifier = Modifier.size(22.dp)
                 )
            }
        }

        // Left column: destination name and details
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable { onRowClick() }
                .padding(end = 24.dp)
        ) {
            // The name is drawn dimmed when the alarm is inactive. It is cut to one line with an
            // ellipsis, so a long name cannot push the switch off the row.
            Text(
                text = destination.name,
                color = if (isActive) IOSTextPrimary else IOSTextDimmed,
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
                letterSpacing = (-0.5).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The radius text comes first, formatted by LocationUtils.formatDistance. The address
            // and its separator are added only when the address is not empty. With the address "12
            // Main St" the text becomes the formatted radius, then " • ", then "12 Main St". With
            // an empty address the text ends after the radius, with no trailing separator.
            val details = buildString {
                append("Bán kính ${LocationUtils.formatDistance(destination.defaultRadiusMeters)}")
                if (destination.address.isNotEmpty()) {
                    append(" • ")
                    append(destination.address)
                }
            }
            // Kept to one line with an ellipsis, so a long address is truncated instead of making
            // the row taller.
            Text(
                text = details,
                modifier = Modifier.padding(top = 2.dp),
                color = IOSTextSecondary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Right: on/off switch
        Switch(
            checked = isActive,
            onCheckedChange = { onToggle(it) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = IOSGreen,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = IOSSwitchInactive,
                uncheckedBorderColor = Color.Transparent
            )
        )
    }
}
