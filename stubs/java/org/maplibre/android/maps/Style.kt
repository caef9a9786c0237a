/* Stand-in for MapLibre's map style; it keeps the style address and loads nothing. */
package org.maplibre.android.maps

class Style internal constructor(val uri: String?) {
    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
