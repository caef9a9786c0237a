/*
 * A saved place with coordinates, default alarm radius, favorite and enabled flags and optional
 * ringtone.
 */
package com.belvevia.app.domain.model

/**
 * The createdAt field defaults to the current epoch time in milliseconds when the object is built.
 */
data class Destination(
    val id: Long = 0,
    val name: String,
    val address: String = "",
    val latitude: Double,
    val longitude: Double,
    val defaultRadiusMeters: Float = 1000f, // Default 1km
    val isFavorite: Boolean = false,
    val isEnabled: Boolean = false,
    val ringtoneUri: String? = null,
    val ringtoneName: String? = null, // Display name of the ringtone
    val createdAt: Long = System.currentTimeMillis()
)
