/*
 * Wraps content in Material 3 with a dark scheme built from the palette; roles not set here keep
 * darkColorScheme's defaults, and the scheme object is built once at file level.
 */
package com.belvevia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val BelveViaColorScheme = darkColorScheme(
    primary = IOSOrange,
    secondary = IOSGreen,
    background = IOSBlack,
    surface = IOSSecondaryDark,
    onBackground = IOSTextPrimary,
    onSurface = IOSTextPrimary
)

@Composable
fun BelveViaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BelveViaColorScheme, content = content)
}
