/*
 * Shows a slider for choosing an alert radius between 200 m and 5 km, with a header that displays
 * the current value. The component keeps no state of its own. It draws selectedRadius, snaps each
 * drag value, and passes it to onRadiusSelected, so the thumb only moves once the caller feeds the
 * snapped value back.
 */
package com.belvevia.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvevia.app.ui.theme.IOSOrange
import com.belvevia.app.ui.theme.IOSTextSecondary
import com.belvevia.app.util.LocationUtils

import kotlin.math.roundToInt

@Composable
fun RadiusSelector(
    selectedRadius: Float,
    onRadiusSelected: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // These bounds are shared by the snapping and by the slider range. The end labels are
    // hard-coded text, so change them together with these bounds.
    val minRadius = 200f
    val maxRadius = 5000f
    
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "BÁN KÍNH CẢNH BÁO",
                color = IOSTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp
            )
            Text(
                text = LocationUtils.formatDistance(selectedRadius),
                color = IOSOrange,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        
        Spacer(modifier = Modifier.height(6.dp))

        // Snaps to 50 m steps below 1000 and to 100 m steps above it, then clamps to the bounds.
        // For example, 437 gives 8.74, which rounds to 9 and becomes 450, while 2349 gives 23.49,
        // which rounds to 23 and becomes 2300. The lambda is rebuilt whenever onRadiusSelected
        // changes.
        val handleRadiusChange = remember(onRadiusSelected) {
            { rawValue: Float ->
                val snapped = if (rawValue < 1000f) {
                    ((rawValue / 50f).roundToInt() * 50f).coerceIn(minRadius, maxRadius)
                } else {
                    ((rawValue / 100f).roundToInt() * 100f).coerceIn(minRadius, maxRadius)
                }
                onRadiusSelected(snapped)
            }
        }

        // Clamping only positions the thumb. An out-of-range selectedRadius still appears
        // unclamped in the header until the next drag reports a snapped value.
        Slider(
            value = selectedRadius.coerceIn(minRadius, maxRadius),
            onValueChange = handleRadiusChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = minRadius..maxRadius,
            steps = 0, // Let Slider emit raw continuous value; snap to nearest step manually
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = IOSOrange,
                inactiveTrackColor = Color(0xFF38383A)
            )
        )
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The edge labels match minRadius and maxRadius but are written as fixed text, not
            // derived from them.
            Text(
                text = "200 m",
                color = IOSTextSecondary,
                fontSize = 12.sp
            )
            Text(
                text = "5.0 km",
                color = IOSTextSecondary,
                fontSize = 12.sp
            )
        }
    }
}
