/*
 * Stand-in for MapLibre's MapView (org.maplibre.gl:android-sdk), a native map renderer that
 * cannot run here. It loads no tiles: it paints a plain background with the markers and
 * polylines added to its MapLibreMap, keeps the camera, and turns a tap into the LatLng under it
 * (Web Mercator from the camera's target and zoom) for the map's click listeners.
 */
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

class MapView(context: Context) : View(context) {

    private val map = MapLibreMap(this)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    /** Hands over the map once the view has run its queued work, as the real view does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) map.onTap(event.x, event.y)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE6, 0xDF))
        for (polyline in map.polylines) {
            paint.color = polyline.color
            paint.strokeWidth = polyline.width * resources.displayMetrics.density
            polyline.points.zipWithNext { a, b ->
                val (x1, y1) = map.toScreenLocation(a)
                val (x2, y2) = map.toScreenLocation(b)
                canvas.drawLine(x1, y1, x2, y2, paint)
            }
        }
        paint.color = Color.rgb(0xFF, 0x3B, 0x30)
        for (marker in map.markers) {
            val (x, y) = map.toScreenLocation(marker.position)
            canvas.drawCircle(x, y, 8 * resources.displayMetrics.density, paint)
        }
    }
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
