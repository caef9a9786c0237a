/*
 * Drives the tracking service by hand under Robolectric. A destination is stored through the
 * repository, sync() creates the service and hands it the sync intent, and fix() advances the main
 * looper and feeds a GPS location through the shadow LocationManager. Results are read from the
 * shadowed notifications (1001 is the tracking notification, 1002 the alarm), from the single GPS
 * request's interval, from the ShadowMediaPlayer instances collected in setUp, and from the
 * vibrator and the alarm-stream volume. Every destination and fix share one longitude, so a fix's
 * distance follows from its latitude offset alone.
 */
package com.belvevia.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.media.AudioManager
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import com.belvevia.app.app
import com.belvevia.app.domain.model.Destination
import com.belvevia.app.grantLocationAndNotifications
import com.belvevia.app.repository
import com.belvevia.app.storedDestinations
import com.belvevia.app.ui.alarm.FullscreenAlarmActivity
import com.belvevia.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val locationManager get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val vibrator get() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Filled by the create listener set in setUp with every MediaPlayer the code under test makes,
     * so its size counts how many times playback was set up.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    private lateinit var service: LocationTrackingService

    // Destination of radius 500 m; one degree of latitude is about 110.6 km here
    private val lat = 10.870000
    private val lon = 106.803000

    @Before
    fun setUp() {
        grantLocationAndNotifications()
        // Registers the default alarm sound with a 1000 ms duration and no preparation delay,
        // because ShadowMediaPlayer rejects a data source it holds no media info for.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(1000, 0)
        )
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @After
    fun tearDown() {
        // The service is created by calling onCreate directly, so nothing else destroys it; tests
        // that never built one skip this.
        if (::service.isInitialized) service.onDestroy()
    }

    private fun enable(name: String, latitude: Double = lat) = runBlocking {
        repository.insertOrUpdate(
            Destination(name = name, latitude = latitude, longitude = lon, defaultRadiusMeters = 500f, isEnabled = true)
        )
    }

    /**
     * Creates the service and hands it the sync intent one after the other, as Android does;
     * Robolectric's ServiceController would run posted work in between.
     */
    private fun sync() {
        service = Robolectric.buildService(LocationTrackingService::class.java).get()
        service.onCreate()
        deliver(Intent(app, LocationTrackingService::class.java).setAction(LocationTrackingService.ACTION_SYNC_ENABLED_ALARMS))
        // Returns only once notification 1001's text starts with the tracking summary, so every
        // test begins after the service has posted it.
        waitFor("the tracking summary") { trackingText()?.startsWith("Đang theo dõi") == true }
    }

    private fun deliver(intent: Intent) {
        service.onStartCommand(intent, 0, 1)
    }

    /** A fix 20 s after the last one, past both request intervals. */
    private fun fix(latitude: Double, accuracy: Float) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = lon
            this.accuracy = accuracy
            // Both timestamps come from the current clocks after the idle, so the fix is brand new
            // when it arrives.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        waitFor("the fix to be handled") { true }
    }

    private fun notification(id: Int): Notification? = notifications.getNotification(id)

    private fun trackingText() = notification(1001)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun alarm() = notification(1002)

    /**
     * single() also checks that changing the interval replaces the GPS request instead of adding a
     * second one.
     */
    private fun requestInterval() = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis

    private fun ringing() = players.any { it.state == ShadowMediaPlayer.State.STARTED }

    @Test
    fun fixesUpdateTheNotificationAndSwitchTimingAt3Km() {
        enable("Trạm ĐHQG")
        sync()
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(15_000L, requestInterval())

        // 0.0452° × 110.6 km ≈ 5.0 km from the destination, which is above 3 km, so the 15 s
        // interval stays.
        fix(lat + 0.0452, 10f)
        assertEquals("Trạm ĐHQG • Còn ~5.0 km", trackingText())
        assertEquals(15_000L, requestInterval())

        // 0.018° ≈ 1.99 km: under 3 km, so the request drops to 3 s, yet still far outside the 500
        // m radius, so no alarm is posted.
        fix(lat + 0.018, 10f)
        assertEquals(3_000L, requestInterval())
        assertNull(alarm())
    }

    @Test
    fun aStickyRestartWithNoIntentResumesTracking() {
        enable("Trạm ĐHQG")
        service = Robolectric.buildService(LocationTrackingService::class.java).get()
        service.onCreate()
        // A null intent, as a sticky restart passes, with START_FLAG_RETRY set; the test expects
        // START_STICKY back and tracking resumed from the stored destination without any sync
        // action.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1))
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals(15_000L, requestInterval())
    }

    @Test
    fun preciseFixInsideRadiusRingsAndDismissSilencesOnlyThatDestination() {
        val id = enable("Trạm ĐHQG")
        // 0.5° ≈ 55 km north, so no fix in this test comes near the second destination.
        enable("Bến xe", lat + 0.5)
        // Read before anything rings, so the dismiss can be checked to put the alarm stream back
        // to this level.
        val volumeBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        sync()
        // 0.002° ≈ 221 m, inside the 500 m radius with 10 m accuracy, so this one fix is expected
        // to ring; the same 221 m comes back below as the distance extra.
        fix(lat + 0.002, 10f)

        val alarm = alarm()!!
        assertEquals("SẮP ĐẾN NƠI!", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(ringing())
        assertTrue(vibrator.isVibrating)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // A later fix inside the radius does not ring again
        fix(lat + 0.0022, 10f)
        // Still one player: the second fix, ≈ 243 m away, set up no new playback.
        assertEquals(1, players.size)

        // The full-screen intent opens the alarm screen with the destination and distance
        val screen = shadowOf(alarm.fullScreenIntent).savedIntent
        assertEquals(FullscreenAlarmActivity::class.java.name, screen.component!!.className)
        assertEquals("Trạm ĐHQG", screen.getStringExtra("extra_alarm_dest_name"))
        assertEquals(221f, screen.getFloatExtra("extra_alarm_distance_meters", 0f), 1f)

        // The alarm screen's button sends this intent (FullscreenAlarmActivityTest)
        deliver(Intent(app, LocationTrackingService::class.java)
            .setAction(LocationTrackingService.ACTION_DISMISS_ALARM)
            .putExtra(LocationTrackingService.EXTRA_TRIGGERED_DEST_ID, id))
        // Polls storage first; the checks below then expect sound, vibration and volume restored
        // and the alarm notification gone.
        waitFor("the dismissed destination to be disabled") { storedDestinations().single { it.id == id }.isEnabled.not() }
        assertFalse(ringing())
        assertFalse(vibrator.isVibrating)
        assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertNull(alarm())
        // The other destination is still tracked
        assertTrue(storedDestinations().single { it.id != id }.isEnabled)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun impreciseFixesNeedTwoInARowAndTheNotificationDismissStopsTheLastOne() {
        val id = enable("Trạm ĐHQG")
        sync()
        // With 100 m accuracy the fix at ≈ 1.99 km only brings the interval down; the one at ≈ 221
        // m is inside the radius but alone does not ring, and the next in a row at ≈ 232 m does.
        fix(lat + 0.018, 100f)
        fix(lat + 0.002, 100f)
        assertNull(alarm())
        fix(lat + 0.0021, 100f)
        val alarm = alarm()!!
        assertTrue(ringing())

        val dismissAction = alarm.actions.single { it.title == "Tắt chuông" }
        // Hands the action's saved intent straight to the service, as tapping the dismiss action
        // would.
        deliver(shadowOf(dismissAction.actionIntent).savedIntent)
        // Dismissing the only enabled destination leaves nothing to track, so the test expects the
        // service to stop itself, unlike the two-destination case above.
        waitFor("the service to stop itself") { shadowOf(service).isStoppedBySelf }
        assertFalse(storedDestinations().single { it.id == id }.isEnabled)
        assertFalse(ringing())
        assertNull(alarm())
    }

    @Test
    fun stopAllDisablesEveryDestinationAndStops() {
        enable("Trạm ĐHQG")
        enable("Bến xe", lat + 0.5)
        sync()
        val stopAction = notification(1001)!!.actions.single { it.title == "Tắt tất cả" }
        deliver(shadowOf(stopAction.actionIntent).savedIntent)
        waitFor("the service to stop itself") { shadowOf(service).isStoppedBySelf }
        assertTrue(storedDestinations().none { it.isEnabled })
    }
}
