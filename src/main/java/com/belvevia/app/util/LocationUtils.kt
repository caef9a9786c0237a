package com.belvevia.app.util

import android.location.Location
import java.util.Locale
import kotlin.math.roundToInt

object LocationUtils {

    /** Distance on the WGS84 ellipsoid, in meters. */
    fun calculateDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val result = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, result)
        return result[0]
    }

    /** "450 m" below one kilometre, "1.2 km" from there on. */
    fun formatDistance(meters: Float): String =
        if (meters < 1000f) "${meters.roundToInt()} m"
        else String.format(Locale.US, "%.1f km", meters / 1000f)
}
