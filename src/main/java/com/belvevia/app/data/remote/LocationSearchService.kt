/*
 * Searches for places matching a free-text query by trying three HTTP geocoding providers in turn
 * on the IO dispatcher, and maps each provider's JSON into SearchLocationResult values.
 * searchLocations is the only public entry point. It trims the query, calls Mapbox only when a
 * build-time token is set, then falls back to Photon and finally to Nominatim, returning the first
 * non-empty list. Each provider method opens and disconnects its own connection, prints any
 * exception, and returns whatever it had collected. A failure therefore looks like an empty list,
 * and the chain moves on.
 */
package com.belvevia.app.data.remote

import com.belvevia.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Location/address search service for Android.
 *
 * Provider chain:
 * 1. Mapbox Geocoding if an access token is provided.
 * 2. Photon by Komoot.
 * 3. OpenStreetMap Nominatim as a final fallback.
 */
class LocationSearchService {

    suspend fun searchLocations(query: String): List<SearchLocationResult> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // A query shorter than two characters after trimming, such as " a ", returns an empty list
        // without any network call.
        if (q.length < 2) return@withContext emptyList()

        val mapboxToken = BuildConfig.MAPBOX_ACCESS_TOKEN
        // A blank token skips Mapbox entirely, and an empty Mapbox result also falls through to
        // Photon.
        if (mapboxToken.isNotBlank()) {
            val mapboxResults = searchMapbox(q, mapboxToken)
            if (mapboxResults.isNotEmpty()) return@withContext mapboxResults
        }

        val photonResults = searchPhoton(q)
        if (photonResults.isNotEmpty()) return@withContext photonResults

        // Nominatim is the last provider, so its list is returned as is, even when empty.
        searchNominatim(q)
    }

    private fun searchMapbox(query: String, token: String): List<SearchLocationResult> {
        val results = mutableListOf<SearchLocationResult>()
        var conn: HttpURLConnection? = null
        try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            // The encoded query is placed in the path segment, and the results are limited to 8
            // Vietnamese-language matches inside country code vn.
            val urlStr = "https://api.mapbox.com/geocoding/v5/mapbox.places/$encoded.json" +
                "?access_token=$token&country=vn&language=vi&autocomplete=true&limit=8"
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3500
                readTimeout = 3500
            }
            // A non-200 status returns the empty list, and the finally block still disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return results

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val features = JSONObject(response).optJSONArray("features") ?: JSONArray()
            for (i in 0 until features.length()) {
                val item = features.getJSONObject(i)
                val text = item.optString("text", "")
                val placeName = item.optString("place_name", text)
                // Features without a center of at least two numbers are skipped, and Mapbox orders
                // center as longitude, then latitude.
                val center = item.optJSONArray("center") ?: continue
                if (center.length() < 2) continue
                val longitude = center.getDouble(0)
                val latitude = center.getDouble(1)
                // If text is blank, the title becomes the first comma-separated part of
                // place_name, so "Hồ Gươm, Hà Nội" gives "Hồ Gươm".
                val title = text.ifBlank { placeName.split(",").firstOrNull()?.trim() ?: query }
                results.add(SearchLocationResult(title, placeName, latitude, longitude))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        return results
    }

    private fun searchPhoton(query: String): List<SearchLocationResult> {
        val results = mutableListOf<SearchLocationResult>()
        var conn: HttpURLConnection? = null
        try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            // The base address comes from the PHOTON_URL_PROPERTY system property when it is set,
            // and otherwise from the public Photon host.
            val urlStr = "${System.getProperty(PHOTON_URL_PROPERTY, "https://photon.komoot.io")}/api/?q=$encoded&lang=vi&limit=8"
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", "BelveViaAndroidApp/1.0")
                connectTimeout = 3500
                readTimeout = 3500
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return results

            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val features = JSONObject(response).optJSONArray("features") ?: JSONArray()
            for (i in 0 until features.length()) {
                val feature = features.getJSONObject(i)
                val props = feature.optJSONObject("properties") ?: continue
                val geom = feature.optJSONObject("geometry") ?: continue
                val coord = geom.optJSONArray("coordinates") ?: continue
                // GeoJSON coordinates are longitude first, so arrays with fewer than two entries
                // cannot be read and are skipped.
                if (coord.length() < 2) continue

                val longitude = coord.getDouble(0)
                val latitude = coord.getDouble(1)
                val name = props.optString("name", "")
                val street = props.optString("street", "")
                // The fallback values are used only when the primary key is absent: locality
                // stands in for district, and state for city.
                val district = props.optString("district", props.optString("locality", ""))
                val city = props.optString("city", props.optString("state", ""))
                val country = props.optString("country", "Việt Nam")
                // The subtitle joins only the non-blank parts. For example, street "", district
                // "Quận 1", city "Hồ Chí Minh" and country "Việt Nam" give "Quận 1, Hồ Chí Minh,
                // Việt Nam".
                val subtitle = listOf(street, district, city, country)
                    .filter { it.isNotBlank() }
                    .joinToString(", ")
                    .ifBlank { country }
                // The title takes the first non-blank of name, street and city, and uses the raw
                // query if all three are blank.
                val title = name.ifBlank { street.ifBlank { city.ifBlank { query } } }

                results.add(SearchLocationResult(title, subtitle, latitude, longitude))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        return results
    }

    private fun searchNominatim(query: String): List<SearchLocationResult> {
        val results = mutableListOf<SearchLocationResult>()
        var conn: HttpURLConnection? = null
        try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val urlStr = "${System.getProperty(NOMINATIM_URL_PROPERTY, "https://nominatim.openstreetmap.org")}/search?q=$encoded" +
                "&format=json&limit=8&countrycodes=vn&accept-language=vi"
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", "BelveViaAndroidApp/1.0")
                connectTimeout = 3500
                readTimeout = 3500
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return results

            // Nominatim answers with a top-level JSON array rather than an object with a features
            // array.
            val items = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val displayName = item.optString("display_name", "")
                val latitude = item.optDouble("lat", 0.0)
                val longitude = item.optDouble("lon", 0.0)
                // Items are dropped when either coordinate is missing or is exactly 0.0, because
                // optDouble returns the 0.0 default in the missing case.
                if (latitude == 0.0 || longitude == 0.0) continue
                // Without a name, the title is the first comma-separated part of display_name, and
                // display_name itself becomes the subtitle.
                val title = item.optString("name", "").ifBlank {
                    displayName.split(",").firstOrNull()?.trim() ?: query
                }
                results.add(SearchLocationResult(title, displayName, latitude, longitude))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        return results
    }

    companion object {
        /** System properties that point Photon and Nominatim at another base address. */
        const val PHOTON_URL_PROPERTY = "belvevia.photon.url"
        const val NOMINATIM_URL_PROPERTY = "belvevia.nominatim.url"
    }
}
