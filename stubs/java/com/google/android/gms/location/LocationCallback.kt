/* Stand-in for play-services-location's callbacks and results; see FusedLocationProviderClient. */
package com.google.android.gms.location

import android.location.Location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    /** The newest fix of the batch. */
    val lastLocation: Location? get() = locations.lastOrNull()
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
