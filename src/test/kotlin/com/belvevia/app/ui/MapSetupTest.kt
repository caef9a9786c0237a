/*
 * Tests the new-alarm map screen. Before each test it opens the screen from the list, finds the
 * MapLibre MapView in the activity's view tree and waits for its map. Tests then drive the map
 * with raw touch events and the radius slider through its SetProgress semantics action. Results
 * are read from the view model, from the map's markers, polyline and camera, from stored
 * destinations and from the started activities and services. A tap at the view's centre pins
 * 10.7769, 106.7009 with a 1000 m ring, which later tests build on.
 */
package com.belvevia.app.ui

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import com.belvevia.app.app
import com.belvevia.app.grantLocationAndNotifications
import com.belvevia.app.service.LocationTrackingService
import com.belvevia.app.storedDestinations
import com.belvevia.app.ui.viewmodel.BelveViaViewModel
import com.belvevia.app.util.LocationUtils
import com.belvevia.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapSetupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val viewModel get() = ViewModelProvider(rule.activity)[BelveViaViewModel::class.java]
    private lateinit var mapView: MapView
    private lateinit var map: MapLibreMap

    @Before
    fun openNewAlarm() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Trạm Bến xe Miền Đông").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Thêm báo thức").performClick()
        rule.waitForIdle()
        // The !! fails setup at once if the screen holds no MapView.
        mapView = find(rule.activity.window.decorView)!!
        mapView.getMapAsync { map = it }
        // The map arrives through a callback, so setup waits until it has been stored.
        waitFor("the map") { ::map.isInitialized }
    }

    /**
     * Depth-first search returning the first MapView met, checking a view before its children in
     * index order.
     */
    private fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    private fun tap(x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down then an up at the same spot with zero times reads as a tap; each is
            // dispatched on the UI thread, where views must be touched.
            rule.runOnUiThread { mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
        }
        rule.waitForIdle()
    }

    private fun setRadius(raw: Float) {
        // Sets the slider's raw value through its SetProgress action instead of a drag; the screen
        // then snaps it, as the tests below expect.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(raw) }
        rule.waitForIdle()
    }

    /** The ring is closed, has 65 points, and lies [radius] metres around the marker. */
    private fun assertRing(radius: Float) {
        val centre = map.markers.single().position
        val ring = map.polylines.single().points
        assertEquals(65, ring.size)
        assertEquals(ring.first(), ring.last())
        ring.forEach {
            // Distance is measured with the app's own LocationUtils and may miss by 1% of the
            // radius, so 450 m allows 4.5 m either way.
            assertEquals(radius, LocationUtils.calculateDistanceMeters(centre.latitude, centre.longitude, it.latitude, it.longitude), radius * 0.01f)
        }
    }

    @Test
    fun tappingTheMapPinsThatPointWithMarkerAndRing() {
        // A tap at the view's centre is expected to pin 10.7769, 106.7009, shown in the label to
        // four decimals.
        tap(mapView.width / 2f, mapView.height / 2f)
        rule.onNodeWithText("Điểm ghim (10.7769, 106.7009)").assertExists()
        assertEquals(10.7769, viewModel.selectedTarget.value!!.latitude, 1e-9)
        assertEquals(106.7009, map.markers.single().position.longitude, 1e-9)
        assertRing(1000f)

        // A tap up and left of the centre picks a point to the north-west, in place of the first
        tap(0f, 0f)
        val pinned = viewModel.selectedTarget.value!!
        assertTrue(pinned.latitude > 10.7769 && pinned.longitude < 106.7009)
        // single() shows the new marker replaced the first, and the camera is expected to move its
        // target onto the new pin.
        assertEquals(pinned.latitude, map.markers.single().position.latitude, 1e-9)
        assertEquals(pinned.latitude, map.cameraPosition.target!!.latitude, 1e-9)
    }

    @Test
    fun nameFieldRenamesAndSliderSnapsWithTheRingFollowing() {
        tap(mapView.width / 2f, mapView.height / 2f)
        rule.onNode(hasSetTextAction()).performTextReplacement("Nhà bà ngoại")
        assertEquals("Nhà bà ngoại", viewModel.selectedTarget.value!!.name)

        // 437 m is expected to snap up to 450 m and 2349 m down to 2300 m, shown as 2.3 km;
        // rounding to 50 m would give 2350, so the step is coarser at that size.
        setRadius(437f)
        rule.onNodeWithText("450 m").assertExists()
        assertRing(450f)
        setRadius(2349f)
        rule.onNodeWithText("2.3 km").assertExists()
        assertEquals(2300f, viewModel.selectedTarget.value!!.defaultRadiusMeters)
        assertRing(2300f)
    }

    @Test
    fun savingWithoutATargetAsksForOneAndCancelStoresNothing() {
        // With nothing pinned, saving only shows a toast.
        rule.onNodeWithText("Lưu").performClick()
        assertEquals("Vui lòng chạm bản đồ hoặc tìm kiếm để chọn điểm đến", ShadowToast.getTextOfLatestToast())

        tap(mapView.width / 2f, mapView.height / 2f)
        rule.onNodeWithText("Hủy").performClick()
        rule.onNodeWithText("Báo Thức").assertExists()
        // Still the two destinations present before, so cancel stored nothing.
        assertEquals(2, storedDestinations().size)

        // Leaving the map lets go of its lifecycle observer, so another visit adds none
        val observers = (rule.activity.lifecycle as LifecycleRegistry).observerCount
        rule.onNodeWithContentDescription("Thêm báo thức").performClick()
        rule.onNodeWithText("Hủy").performClick()
        rule.waitForIdle()
        assertEquals(observers, (rule.activity.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun pickedRingtoneIsShownAndStartStoresTheEnabledAlarm() {
        grantLocationAndNotifications()
        tap(mapView.width / 2f, mapView.height / 2f)
        rule.onNode(hasSetTextAction()).performTextReplacement("Nhà bà ngoại")
        setRadius(437f)

        // The ringtone row is found by the name currently shown; clicking it should start the
        // system ringtone picker for a result.
        rule.onNodeWithText(viewModel.selectedRingtoneName.value).performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        val picked = Uri.parse("content://media/internal/audio/media/42")
        // The picker's result is delivered on the UI thread with the picked URI, as a real reply
        // would arrive.
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(
                picker.intent, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
            )
        }
        rule.waitForIdle()
        // The title derived for the picked URI is read from the view model and must be on screen
        // and stored with the alarm.
        val title = viewModel.selectedRingtoneName.value
        rule.onNodeWithText(title).assertExists()

        rule.onNodeWithText("Bắt đầu báo thức").performClick()
        // Three rows and the list screen shown, with currentScreen compared by its name.
        waitFor("the new alarm") { storedDestinations().size == 3 && viewModel.currentScreen.value.name == "ALARM_LIST" }
        val saved = storedDestinations().single { it.name == "Nhà bà ngoại" }
        assertTrue(saved.isEnabled)
        assertEquals(450f, saved.defaultRadiusMeters)
        assertEquals(picked.toString(), saved.ringtoneUri)
        assertEquals(title, saved.ringtoneName)
        // Starting the alarm also asks the tracking service to resync its enabled alarms.
        assertEquals(LocationTrackingService.ACTION_SYNC_ENABLED_ALARMS, shadowOf(app).nextStartedService.action)
        rule.onNodeWithText("Báo Thức").assertExists()
    }
}
