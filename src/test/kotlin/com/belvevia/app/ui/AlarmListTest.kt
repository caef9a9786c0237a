/*
 * Exercises the alarm list on MainActivity through Compose semantics. Each test waits for the
 * seeded rows, then toggles switches, answers the activity's permission request by hand, or edits
 * and opens rows. It checks the result in stored destinations, in the activity's BelveViaViewModel
 * and in the services started on the shadow application. Switches follow row order, so index 0 is
 * "Trạm ĐH Quốc Gia TP.HCM" and index 1 "Trạm Bến xe Miền Đông", as the assertions pairing them
 * show.
 */
package com.belvevia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belvevia.app.app
import com.belvevia.app.grantLocationAndNotifications
import com.belvevia.app.repository
import com.belvevia.app.service.LocationTrackingService
import com.belvevia.app.storedDestinations
import com.belvevia.app.waitFor
import com.belvevia.app.ui.viewmodel.BelveViaViewModel
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlarmListTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Asks the activity's ViewModelStore for this class, which hands back the instance already
     * stored there and creates one only when there is none.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[BelveViaViewModel::class.java]
    /**
     * Re-queried on each use, so it reflects the semantics tree as it is at that moment.
     */
    private val switches get() = rule.onAllNodes(isToggleable())

    @Before
    fun seeded() {
        // These rows exist without any insert by the tests but appear asynchronously, so up to 10
        // s is allowed before any test touches them.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Trạm Bến xe Miền Đông").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun stored(name: String) = storedDestinations().single { it.name == name }

    @Test
    fun switchingOnWithLocationGrantedEnablesAndSyncsTrackingThenOffDisables() {
        grantLocationAndNotifications()
        switches[0].performClick()
        // peek leaves the intent queued, so the lines below can still take it with
        // nextStartedService.
        waitFor("the tracking service to be synced") { shadowOf(app).peekNextStartedService() != null }
        assertTrue(stored("Trạm ĐH Quốc Gia TP.HCM").isEnabled)
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService.ACTION_SYNC_ENABLED_ALARMS, started.action)
        assertEquals(LocationTrackingService::class.java.name, started.component!!.className)
        switches[0].assertIsOn()

        switches[0].performClick()
        waitFor("disabled") { !stored("Trạm ĐH Quốc Gia TP.HCM").isEnabled }
        switches[0].assertIsOff()
        // The sync start was already taken off the queue above, so null here means switching off
        // started no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun answerPermissionRequest(result: Int) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Granted in the shadow application first, so a permission check made while the result is
        // handled agrees with the result.
        if (result == PackageManager.PERMISSION_GRANTED) grantLocationAndNotifications()
        // Every requested permission gets the same result code.
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    @Test
    fun switchingOnAsksForPermissionsAndRunsOnlyOnceLocationIsGranted() {
        // No permission granted yet, so this click raises the request that answerPermissionRequest
        // reads.
        switches[1].performClick()
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        waitFor("enabled") { stored("Trạm Bến xe Miền Đông").isEnabled }

        // Refused: a toast, nothing stored
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        switches[0].performClick()
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        rule.waitForIdle()
        assertEquals("Cần quyền vị trí để báo thức khi đến nơi", ShadowToast.getTextOfLatestToast())
        assertFalse(stored("Trạm ĐH Quốc Gia TP.HCM").isEnabled)
        switches[0].assertIsOff()
    }

    @Test
    fun switchFollowsAnAlarmDisabledOutsideTheList() {
        grantLocationAndNotifications()
        switches[1].performClick()
        waitFor("enabled") { stored("Trạm Bến xe Miền Đông").isEnabled }
        switches[1].assertIsOn()

        // As the tracking service does on dismiss or stop all
        runBlocking { repository.setAlarmEnabled(stored("Trạm Bến xe Miền Đông").id, false) }
        // The repository change reaches the list through allDestinations; waitForIdle then lets
        // Compose redraw the switch before it is checked.
        waitFor("the list to see it") { viewModel.allDestinations.value.none { it.isEnabled } }
        rule.waitForIdle()
        switches[1].assertIsOff()
    }

    @Test
    fun editModeRemovesRowsUntilTheListIsEmpty() {
        rule.onNodeWithText("Sửa").performClick()
        rule.onNodeWithText("Xong").assertExists()
        // Two rows give two delete buttons, so the first is picked; once it goes, one is left and
        // the single-node finder below is enough.
        rule.onAllNodesWithContentDescription("Xóa").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Trạm ĐH Quốc Gia TP.HCM").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("Trạm Bến xe Miền Đông"), storedDestinations().map { it.name })

        rule.onNodeWithContentDescription("Xóa").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Chưa có báo thức nào").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(storedDestinations().isEmpty())
    }

    @Test
    fun plusOpensANewSetupCentredOnTheCurrentPosition() {
        grantLocationAndNotifications()
        // The fix is injected before the add button is pressed, and the new setup is expected to
        // centre on it with no target chosen.
        val here = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 21.0285
            longitude = 105.8524
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(here)

        rule.onNodeWithContentDescription("Thêm báo thức").performClick()
        rule.onNodeWithText("Thêm báo thức").assertExists()
        waitFor("the current position") { viewModel.mapCenter.value == LatLng(21.0285, 105.8524) }
        assertNull(viewModel.selectedTarget.value)
    }

    @Test
    fun rowClickOpensThatDestinationForEditing() {
        rule.onNodeWithText("Trạm Bến xe Miền Đông").performClick()
        rule.onNodeWithText("Chi tiết vị trí").assertExists()
        assertEquals(stored("Trạm Bến xe Miền Đông"), viewModel.selectedTarget.value)
        // Opening a row copies its stored centre, 10.8142, 106.7118, and its 1000 m radius into
        // the view model.
        assertEquals(LatLng(10.8142, 106.7118), viewModel.mapCenter.value)
        assertEquals(1000f, viewModel.selectedRadiusMeters.value)
    }
}
