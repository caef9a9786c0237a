/* Stand-in for MapLibre's marker and polyline annotations; see org.maplibre.android.maps.MapView. */
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

/**
 * Plain records for the stub map to draw; MapLibre's annotations also carry an id, an icon and an
 * info window.
 */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String) = apply { this.title = title }
    fun snippet(snippet: String) = apply { this.snippet = snippet }
}

class Marker internal constructor(val position: LatLng, val title: String?, val snippet: String?)

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
        private set
    var width = 1f
        private set

    fun addAll(points: List<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}

class Polyline internal constructor(val points: List<LatLng>, val color: Int, val width: Float)
