/* Stand-in for MapLibre's map controller; see MapView. */
package org.maplibre.android.maps

import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.annotations.Polyline
import org.maplibre.android.annotations.PolylineOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponent
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * Holds the state that the stub MapView paints, and invalidates the view after every change to the
 * camera, markers or polylines; style loading and camera moves finish before the call returns.
 */
class MapLibreMap internal constructor(private val view: MapView) {

    private val clickListeners = mutableListOf<OnMapClickListener>()
    val markers = mutableListOf<Marker>()
    val polylines = mutableListOf<Polyline>()
    val locationComponent = LocationComponent()
    var style: Style? = null
        private set

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        set(value) {
            field = value
            view.invalidate()
        }

    /**
     * Calls back at once with a Style that loads nothing, where MapLibre loads the style
     * asynchronously and calls back later.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = Style(builder.uri)
        style = loaded
        callback.onStyleLoaded(loaded)
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    /**
     * durationMs is ignored, so the camera jumps, where MapLibre eases over that time.
     */
    fun easeCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.position
    }

    fun addMarker(options: MarkerOptions): Marker =
        Marker(checkNotNull(options.position), options.title, options.snippet).also {
            markers += it
            view.invalidate()
        }

    fun removeMarker(marker: Marker) {
        markers -= marker
        view.invalidate()
    }

    fun addPolyline(options: PolylineOptions): Polyline =
        Polyline(options.points.toList(), options.color, options.width).also {
            polylines += it
            view.invalidate()
        }

    fun removePolyline(polyline: Polyline) {
        polylines -= polyline
        view.invalidate()
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    /** Reports the point under a tap to the listeners until one consumes it. */
    internal fun onTap(x: Float, y: Float) {
        val point = fromScreenLocation(x, y)
        clickListeners.any { it.onMapClick(point) }
    }

    // Web Mercator over 512-dp tiles, the camera target at the view's centre
    private fun worldSize() = 512.0 * 2.0.pow(cameraPosition.zoom) * view.resources.displayMetrics.density

    internal fun toScreenLocation(point: LatLng): Pair<Float, Float> {
        val target = cameraPosition.target ?: LatLng(0.0, 0.0)
        val size = worldSize()
        return Pair(
            (view.width / 2.0 + (mercatorX(point.longitude) - mercatorX(target.longitude)) * size).toFloat(),
            (view.height / 2.0 + (mercatorY(point.latitude) - mercatorY(target.latitude)) * size).toFloat()
        )
    }

    internal fun fromScreenLocation(x: Float, y: Float): LatLng {
        val target = cameraPosition.target ?: LatLng(0.0, 0.0)
        val size = worldSize()
        val worldX = mercatorX(target.longitude) + (x - view.width / 2.0) / size
        val worldY = mercatorY(target.latitude) + (y - view.height / 2.0) / size
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * worldY)))), worldX * 360.0 - 180.0)
    }

    private fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

    private fun mercatorY(latitude: Double): Double {
        val rad = Math.toRadians(latitude)
        return (1 - ln(tan(rad) + 1 / kotlin.math.cos(rad)) / PI) / 2
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }
}
