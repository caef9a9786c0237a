/*
 * Runs LocationSearchService against a local HTTP server that answers /api like Photon and /search
 * like Nominatim, recording every request URI. Both base-URL system properties point at that
 * server, so the path alone shows which provider was asked. Handlers read the answers map on each
 * request, so a test can change it after the server has started.
 */
package com.belvevia.app.data

import com.belvevia.app.data.remote.LocationSearchService
import com.belvevia.app.data.remote.SearchLocationResult
import com.belvevia.app.ui.viewmodel.BelveViaViewModel
import com.belvevia.app.waitFor
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

/** The provider chain against a server this test starts, answering as Photon and Nominatim. */
@RunWith(RobolectricTestRunner::class)
class LocationSearchServiceTest {
    /**
     * Port 0 lets the system choose a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * The defaults are an empty feature list and an empty array, so a provider the test does not
     * set up returns nothing.
     */
    private val answers = mutableMapOf("/api" to (200 to """{"features":[]}"""), "/search" to (200 to "[]"))
    private val requests = mutableListOf<String>()

    @Before
    fun start() {
        // Contexts match by path prefix, so /api also serves /api/?q=….
        for (path in answers.keys) server.createContext(path) { exchange ->
            requests += exchange.requestURI.toString()
            val (status, body) = answers.getValue(path)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}"
        System.setProperty(LocationSearchService.PHOTON_URL_PROPERTY, url)
        System.setProperty(LocationSearchService.NOMINATIM_URL_PROPERTY, url)
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty(LocationSearchService.PHOTON_URL_PROPERTY)
        System.clearProperty(LocationSearchService.NOMINATIM_URL_PROPERTY)
    }

    private fun search(query: String) = runBlocking { LocationSearchService().searchLocations(query) }

    @Test
    fun photonFeaturesBecomeResultsAndNominatimIsNotAsked() {
        answers["/api"] = 200 to """{"features":[
            {"geometry":{"coordinates":[106.698,10.7725]},"properties":{"name":"Chợ Bến Thành","street":"Lê Lợi","district":"","city":"Hồ Chí Minh","country":"Việt Nam"}},
            {"geometry":{"coordinates":[105.8575,21.0245]},"properties":{"street":"Tràng Tiền","city":"Hà Nội"}},
            {"properties":{"name":"Không có tọa độ"}}]}"""
        // Photon coordinates put longitude first, hence the swapped order in the results; the
        // third feature has no geometry and is dropped, and the second, which has no name, takes
        // its street as title.
        assertEquals(
            listOf(
                SearchLocationResult("Chợ Bến Thành", "Lê Lợi, Hồ Chí Minh, Việt Nam", 10.7725, 106.698),
                SearchLocationResult("Tràng Tiền", "Tràng Tiền, Hà Nội, Việt Nam", 21.0245, 105.8575)
            ),
            search("  bến thành ")
        )
        assertEquals(1, requests.size)
        // The query is trimmed and sent form-encoded as UTF-8, with the space as +.
        assertTrue(requests.single().startsWith("/api/?q=b%E1%BA%BFn+th%C3%A0nh&"))
    }

    @Test
    fun emptyOrFailingPhotonFallsBackToNominatim() {
        answers["/search"] = 200 to """[
            {"name":"","display_name":"Hồ Gươm, Hoàn Kiếm, Hà Nội","lat":"21.0285","lon":"105.8524"},
            {"name":"Không tọa độ","display_name":"x","lat":"abc","lon":"105.8"}]"""
        // The empty name takes the first comma-separated part of display_name, and the non-numeric
        // latitude drops the second entry.
        val expected = listOf(SearchLocationResult("Hồ Gươm", "Hồ Gươm, Hoàn Kiếm, Hà Nội", 21.0285, 105.8524))
        assertEquals(expected, search("hồ gươm"))

        answers["/api"] = 500 to "{}"
        assertEquals(expected, search("hồ gươm"))
        // Each of the two searches asked both servers, Photon first.
        assertEquals(4, requests.size)
    }

    @Test
    fun queriesUnderTwoCharactersReachNoServer() {
        assertEquals(emptyList<SearchLocationResult>(), search(" b "))
        val viewModel = BelveViaViewModel()
        viewModel.searchLocation(" b ")
        assertTrue(viewModel.searchResults.value.isEmpty())
        viewModel.searchLocation("bế")
        waitFor("the search to reach the server") { requests.size == 2 }
        // Photon's empty answer sends the view model's search on to Nominatim, hence exactly two
        // requests in that order.
        assertEquals(listOf(0, 1), requests.map { if (it.startsWith("/api")) 0 else 1 })
    }
}
