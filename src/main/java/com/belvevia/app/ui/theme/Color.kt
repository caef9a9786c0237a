/*
 * Fixed, fully opaque colors in 0xAARRGGBB form; Theme.kt maps five of them into the Material
 * scheme, and screens import them directly as well.
 */
package com.belvevia.app.ui.theme

import androidx.compose.ui.graphics.Color

// iOS-style dark palette shared by every screen
val IOSBlack = Color(0xFF000000)
val IOSSecondaryDark = Color(0xFF1C1C1E)
val IOSTertiaryDark = Color(0xFF2C2C2E)
val IOSTextPrimary = Color(0xFFFFFFFF)
val IOSTextSecondary = Color(0xFF8E8E93)
val IOSTextDimmed = Color(0xFF636366)
val IOSOrange = Color(0xFFFF9F0A)
val IOSGreen = Color(0xFF30D158)
val IOSSwitchInactive = Color(0xFF39393D)
