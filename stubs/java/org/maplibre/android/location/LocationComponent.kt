/* Stand-in for MapLibre's user-location layer; it keeps its settings and draws nothing. */
package org.maplibre.android.location

import android.content.Context
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.Style

/**
 * Enabling it or setting its render mode before activateLocationComponent works here, where
 * MapLibre throws.
 */
class LocationComponent internal constructor() {
    var activationOptions: LocationComponentActivationOptions? = null
        private set
    var isLocationComponentEnabled = false
    var renderMode = RenderMode.NORMAL

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        activationOptions = options
    }
}

class LocationComponentActivationOptions private constructor(val context: Context, val style: Style) {
    class Builder internal constructor(private val context: Context, private val style: Style) {
        fun build() = LocationComponentActivationOptions(context, style)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}
