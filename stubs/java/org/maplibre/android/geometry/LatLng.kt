/* Stand-in for MapLibre's LatLng; see org.maplibre.android.maps.MapView. */
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
