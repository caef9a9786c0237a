/* Stand-in for MapLibre's location render modes. */
package org.maplibre.android.location.modes

object RenderMode {
    const val COMPASS = 4
    const val NORMAL = 18
}
