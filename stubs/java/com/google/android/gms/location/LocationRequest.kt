/* Stand-in for play-services-location's LocationRequest; see FusedLocationProviderClient. */
package com.google.android.gms.location

/**
 * Stores whatever values it is given: a negative interval or distance is kept, where Play
 * services' builder throws.
 */
class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
    val isWaitForAccurateLocation: Boolean
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f
        private var waitForAccurateLocation = false

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun setWaitForAccurateLocation(wait: Boolean) = apply { waitForAccurateLocation = wait }

        fun build() = LocationRequest(
            priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters, waitForAccurateLocation
        )
    }
}
