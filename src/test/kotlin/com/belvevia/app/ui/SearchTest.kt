/*
 * Runs the map setup's place search against a local geocoding server, started once for the class
 * as a separate Java process. The companion starts it on a free port, reads its address from its
 * first line of output and points both LocationSearchService URL properties at it, clearing them
 * afterwards. Each test picks results by typing into the search field and clicking a title, then
 * checks the pinned target and the search history read from the database.
 */
package com.belvevia.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.belvevia.app.app
import com.belvevia.app.data.remote.LocationSearchService
import com.belvevia.app.waitFor
import com.belvevia.app.ui.viewmodel.BelveViaViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Search from the map setup, against the geocoder stand-in in stubs/geocoder. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[BelveViaViewModel::class.java]

    /**
     * Takes the first emission of the recent-history flow, newest first as the expected lists
     * show.
     */
    private fun history() = runBlocking { app.database.searchHistoryDao().getRecentHistory().first().map { it.name } }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSearch() {
        rule.onNodeWithContentDescription("Tìm kiếm").performClick()
        waitForText("Tìm địa điểm")
    }

    /**
     * Opens search, types the query, waits for the given title among the results, picks it and
     * waits for the detail screen.
     */
    private fun pick(query: String, title: String) {
        openSearch()
        rule.onNode(hasSetTextAction()).performTextInput(query)
        waitForText(title)
        rule.onNodeWithText(title).performClick()
        waitForText("Chi tiết vị trí")
    }

    @Test
    fun pickingAResultPinsItAndKeepsOneHistoryRowPerPlace() {
        waitForText("Trạm Bến xe Miền Đông")
        rule.onNodeWithContentDescription("Thêm báo thức").performClick()

        pick("bến thành", "Chợ Bến Thành")
        val target = viewModel.selectedTarget.value!!
        // The expected address lacks the place name, which the server puts first in Nominatim's
        // display_name but keeps apart in Photon's properties.
        assertEquals(listOf("Chợ Bến Thành", "Lê Lợi, Quận 1, Hồ Chí Minh, Việt Nam"), listOf(target.name, target.address))
        assertEquals(10.7725, target.latitude, 1e-9)

        pick("ga bến thành", "Ga Bến Thành")
        // Two picks of two places give two rows, the latest first.
        waitFor("the history") { history() == listOf("Ga Bến Thành", "Chợ Bến Thành") }

        // Picking from the history moves the place to the top and keeps one row for it
        openSearch()
        waitForText("TÌM KIẾM GẦN ĐÂY")
        rule.onNodeWithText("Chợ Bến Thành").performClick()
        waitFor("the history") { history() == listOf("Chợ Bến Thành", "Ga Bến Thành") }

        openSearch()
        // After one letter the page is expected to still list Ga Bến Thành and to offer clearing
        // the history.
        rule.onNode(hasSetTextAction()).performTextInput("b")
        rule.waitForIdle()
        rule.onNodeWithText("Ga Bến Thành").assertExists()
        rule.onNodeWithText("Xóa lịch sử").performClick()
        waitFor("the cleared history") { history().isEmpty() }
        rule.onNodeWithText("Quay lại").performClick()
        rule.onNodeWithText("Chi tiết vị trí").assertExists()
    }

    companion object {
        private lateinit var geocoder: Process

        @BeforeClass
        @JvmStatic
        fun startGeocoder() {
            // Runs the server's source file with the test JVM's own java launcher; port 0 makes it
            // bind a free port.
            geocoder = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "stubs/geocoder/GeocoderServer.java", "0"
            ).redirectErrorStream(true).start()
            // readLine blocks until the server prints its address, which it does only after
            // starting; with stderr merged, an error line would come here instead, and
            // substringAfter returns the whole line when the marker is missing.
            val url = geocoder.inputStream.bufferedReader().readLine().substringAfter("listening on ")
            // Both services point at the one server, which answers Photon's /api and Nominatim's
            // /search paths.
            System.setProperty(LocationSearchService.PHOTON_URL_PROPERTY, url)
            System.setProperty(LocationSearchService.NOMINATIM_URL_PROPERTY, url)
        }

        @AfterClass
        @JvmStatic
        fun stopGeocoder() {
            // Stops the process and clears both properties so later test classes see them unset.
            geocoder.destroy()
            System.clearProperty(LocationSearchService.PHOTON_URL_PROPERTY)
            System.clearProperty(LocationSearchService.NOMINATIM_URL_PROPERTY)
        }
    }
}
