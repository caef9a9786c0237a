/*
 * Per-alarm settings: trigger radius in meters, vibration, max-volume override and optional sound.
 */
package com.belvevia.app.domain.model

data class AlarmConfig(
    val radiusMeters: Float = 1000f, // Default 1km
    val isVibrationEnabled: Boolean = true,
    val overrideVolumeToMax: Boolean = true,
    val customSoundUri: String? = null
)
