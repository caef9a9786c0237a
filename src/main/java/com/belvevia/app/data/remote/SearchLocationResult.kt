/*
 * Holds one search hit: display title, subtitle text and coordinates.
 */
package com.belvevia.app.data.remote

data class SearchLocationResult(
    val title: String,
    val subtitle: String,
    val latitude: Double,
    val longitude: Double
)
