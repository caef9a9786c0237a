/*
 * Launches the full-screen alarm screen directly with the extras the tracking service puts in its
 * full-screen intent, then checks what it shows and what its button sends. The empty compose rule
 * attaches to whatever activity ActivityScenario starts, so the test can supply its own intent;
 * 1234 m is expected as "Còn ~1.2 km", one decimal of a kilometre.
 */
package com.belvevia.app.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.belvevia.app.app
import com.belvevia.app.service.LocationTrackingService
import com.belvevia.app.ui.alarm.FullscreenAlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenAlarmActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheArrivalAndDismissesThatDestination() {
        val intent = Intent(app, FullscreenAlarmActivity::class.java)
            .putExtra("extra_alarm_dest_name", "Trạm ĐHQG")
            .putExtra("extra_alarm_distance_meters", 1234f)
            .putExtra(LocationTrackingService.EXTRA_TRIGGERED_DEST_ID, 7L)
        ActivityScenario.launch<FullscreenAlarmActivity>(intent).use { scenario ->
            compose.onNodeWithText("SẮP ĐẾN NƠI!").assertExists()
            compose.onNodeWithText("Trạm ĐHQG").assertExists()
            compose.onNodeWithText("Còn ~1.2 km").assertExists()

            compose.onNodeWithText("Tắt chuông").performClick()
            // The button's start request is taken from the shadow application; the -1 default
            // makes a missing id fail the comparison, and the activity is expected to finish after
            // sending it.
            val dismiss = shadowOf(app).nextStartedService
            assertEquals(LocationTrackingService.ACTION_DISMISS_ALARM, dismiss.action)
            assertEquals(7L, dismiss.getLongExtra(LocationTrackingService.EXTRA_TRIGGERED_DEST_ID, -1))
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
