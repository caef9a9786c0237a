/*
 * Runs a foreground service that watches the device position and raises an arrival alarm when it
 * comes within a destination's radius. onCreate subscribes to the repository's flow of enabled
 * destinations. Each emission refreshes activeDestinations and prunes the per-destination trigger
 * and hit-count state, and an empty list stops the service. onStartCommand either starts the
 * foreground notification and location requests, disables every alarm and stops, or silences a
 * fired alarm. Each fix from the fused provider goes through handleLocationUpdate, which counts
 * in-radius hits, fires triggerAlarm once per destination, switches request timing by distance to
 * the nearest destination and refreshes the tracking notification.
 */
package com.belvevia.app.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.belvevia.app.BelveViaApplication
import com.belvevia.app.R
import com.belvevia.app.data.repository.DestinationRepositoryImpl
import com.belvevia.app.domain.model.Destination
import com.belvevia.app.domain.repository.DestinationRepository
import com.belvevia.app.ui.MainActivity
import com.belvevia.app.ui.alarm.FullscreenAlarmActivity
import com.belvevia.app.util.LocationUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Core Location Tracking Service running as a Foreground Service.
 * Responsible for:
 * - Monitoring device user position via FusedLocationProviderClient.
 * - Filtering noisy/low-accuracy GPS pings.
 * - Adaptively switching power modes: Balanced Power (>3km away) vs High Accuracy (<=3km).
 * - Evaluating entrances against configured Destinations.
 * - Triggering full-screen overlay alerts once radius meets requirements.
 */
class LocationTrackingService : Service() {

    /**
     * Assigned in onCreate, so every action and callback depends on onCreate having run first.
     */
    private lateinit var repository: DestinationRepository
    /**
     * Replaced whole by each emission of the enabled-destinations flow. It is read by the location
     * handler, the stop action and the notification summary.
     */
    private var activeDestinations: List<Destination> = emptyList()
    
    // Track triggered destinations to avoid repeating warnings in a session
    private val triggeredDestinationIds = mutableSetOf<Long>()
    // Consecutive match hits to prevent GPS positioning fluctuations/jitters
    private val consecutiveMatchCounts = mutableMapOf<Long, Int>()

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var alarmTriggerManager: AlarmTriggerManager

    /**
     * The Main dispatcher keeps collection on the same thread as the location callback, which is
     * registered on the main looper. SupervisorJob stops one failed child from cancelling the
     * others. The scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Records which request startLocationUpdates last issued, so handleLocationUpdate re-requests
     * only when the mode changes, not on every fix.
     */
    private var isHighAccuracyMode = false

    // LocationCallback handles each fresh coordinate from the device.
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a batch is handled. Earlier fixes in the same result are
            // dropped, and a null lastLocation ends the call.
            val location = result.lastLocation ?: return
            handleLocationUpdate(location)
        }
    }

    override fun onCreate() {
        super.onCreate()
        
        // Relies on BelveViaApplication.instance being set before the service is created.
        val application = BelveViaApplication.instance
        repository = DestinationRepositoryImpl(application.database.destinationDao())
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        alarmTriggerManager = AlarmTriggerManager(this)

        // Subscribe to enabled destinations live list
        serviceScope.launch {
            // Each emission replaces the list, so a destination missing from it is no longer
            // checked from the next fix on.
            repository.getEnabledDestinations().collect { destinations ->
                activeDestinations = destinations
                
                // Keep matching trackers state synced
                val activeIds = destinations.map { it.id }.toSet()
                // Keeps only ids still present; for example, triggered {1, 2} with active {2, 3}
                // becomes {2}. A destination that comes back later starts untriggered.
                triggeredDestinationIds.retainAll(activeIds)
                // Removing map keys through the keys view also drops their hit counts, so a
                // returning destination starts from zero hits.
                consecutiveMatchCounts.keys.retainAll(activeIds)

                Log.d(TAG, "Active enabled destinations count: ${destinations.size}")
                
                if (destinations.isEmpty()) {
                    Log.d(TAG, "No enabled destinations remaining, stopping service.")
                    // This also runs on the very first emission if nothing is enabled, so a sync
                    // with no destinations ends the service at once.
                    stopTrackingAndSelf()
                } else {
                    // Update status notification dynamically to show what's being tracked
                    updateNotificationSummary()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent comes from a sticky restart, and tracking resumes as on a start. An intent
        // with no action does nothing here and asks the system not to restart the service.
        if (intent == null) return onStartCommand(Intent(ACTION_START_TRACKING), flags, startId)
        if (intent.action == null) return START_NOT_STICKY
        when (intent.action) {
            ACTION_START_TRACKING, ACTION_SYNC_ENABLED_ALARMS -> {
                val notification = createTrackingNotification("Đang giám sát các báo thức vị trí...")
                // Start and sync share this path. It calls startForeground, which a service
                // launched through startForegroundService, as sync does, is required to call.
                startForeground(NOTIFICATION_ID_TRACKING, notification)
                // Always restarts in balanced mode. The first fix within 3000 m switches it back
                // to high accuracy.
                startLocationUpdates(false) // Start in Balanced Power
                return START_STICKY
            }
            ACTION_STOP_TRACKING -> {
                // Disable every active alarm in the database, then stop
                serviceScope.launch {
                    // Uses the list held when the coroutine runs. stopTrackingAndSelf follows only
                    // after every destination has been written.
                    activeDestinations.forEach { dest ->
                        repository.setAlarmEnabled(dest.id, false)
                    }
                    stopTrackingAndSelf()
                }
                return START_STICKY
            }
            ACTION_DISMISS_ALARM -> {
                // Stop ringtone and dismiss notification
                alarmTriggerManager.stopAlarm()
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Only the alarm notification is cancelled; tracking and its foreground
                // notification continue.
                notificationManager.cancel(NOTIFICATION_ID_ALARM)
                
                // Turn off alarm in db if dismissed by user
                val triggeredId = intent.getLongExtra(EXTRA_TRIGGERED_DEST_ID, -1L)
                // NonCancellable lets the database writes finish even if onDestroy cancels
                // serviceScope meanwhile. It stays on the main thread, which the location handler
                // shares the triggered-id set with.
                serviceScope.launch(NonCancellable) {
                    if (triggeredId != -1L) {
                        repository.setAlarmEnabled(triggeredId, false)
                        // Removing the id lets this destination trigger again while it is still in
                        // activeDestinations.
                        triggeredDestinationIds.remove(triggeredId)
                    } else {
                        // Fallback: disable all currently triggered alarms
                        triggeredDestinationIds.toList().forEach { id ->
                            repository.setAlarmEnabled(id, false)
                        }
                        triggeredDestinationIds.clear()
                    }
                }
                return START_STICKY
            }
        }
        return START_STICKY
    }

    private fun handleLocationUpdate(currentLocation: Location) {
        // Ignore updates if no destinations are active
        if (activeDestinations.isEmpty()) return

        // The list is non-empty here, so the first destination's distance always replaces
        // Float.MAX_VALUE.
        var nearestDistance = Float.MAX_VALUE
        var nearestDestName = ""

        // Destinations that already triggered still count toward the nearest distance and the
        // notification text. They only skip the trigger check.
        for (dest in activeDestinations) {
            val distance = LocationUtils.calculateDistanceMeters(
                currentLocation.latitude,
                currentLocation.longitude,
                dest.latitude,
                dest.longitude
            )

            // Track nearest destination globally for notification text
            if (distance < nearestDistance) {
                nearestDistance = distance
                nearestDestName = dest.name
            }

            // Skip triggering if it's already alerted in this active session
            if (triggeredDestinationIds.contains(dest.id)) continue

            // The radius is inclusive: a fix exactly defaultRadiusMeters away counts as inside.
            if (distance <= dest.defaultRadiusMeters) {
                // Determine if location accuracy is reliable
                val isPrecise = currentLocation.hasAccuracy() && currentLocation.accuracy <= 40f
                val requiredConsecutivePings = if (isPrecise) 1 else 2

                // Hits accumulate across fixes. With imprecise fixes the count goes 0→1 with no
                // alarm, then 1→2 with the alarm. Any fix outside the radius resets it to 0.
                val currentCount = (consecutiveMatchCounts[dest.id] ?: 0) + 1
                consecutiveMatchCounts[dest.id] = currentCount

                Log.d(TAG, "Destination '${dest.name}' inside radius: hit $currentCount / $requiredConsecutivePings (accuracy: ${currentLocation.accuracy}m)")

                if (currentCount >= requiredConsecutivePings) {
                    // Marked before triggerAlarm so later fixes skip this destination until a
                    // dismiss or the flow pruning removes the id. The hit count is left as is.
                    triggeredDestinationIds.add(dest.id)
                    triggerAlarm(dest, distance)
                }
            } else {
                // Outside radius: reset count
                consecutiveMatchCounts[dest.id] = 0
            }
        }

        // Adaptive Power switching logic: 
        // If nearest destination is > 3000m away, run in Balanced Mode (interval 15s).
        // If nearest destination is <= 3000m away, run in High Accuracy Mode (interval 3s).
        val nearBoundaryThreshold = 3000f
        // For example, a nearest distance of 2800 m gives high accuracy and 3200 m gives balanced.
        // Exactly 3000 m counts as near.
        val isNearAnyBoundary = nearestDistance <= nearBoundaryThreshold

        if (isNearAnyBoundary && !isHighAccuracyMode) {
            Log.d(TAG, "Switching to High Accuracy mode (nearest <= 3km)")
            // Each switch re-registers the request and processes the last known location again
            // through this same method.
            startLocationUpdates(true)
        } else if (!isNearAnyBoundary && isHighAccuracyMode) {
            Log.d(TAG, "Switching to Balanced Power mode (nearest > 3km)")
            startLocationUpdates(false)
        }

        // Update the persistent tracking notification to reflect the nearest target and distance remaining
        val statusText = if (activeDestinations.size == 1) {
            "${nearestDestName} • Còn ~${LocationUtils.formatDistance(nearestDistance)}"
        } else {
            "Gần nhất: $nearestDestName (~${LocationUtils.formatDistance(nearestDistance)}) • Tổng ${activeDestinations.size} trạm"
        }
        updateTrackingNotification(statusText)
    }

    private fun triggerAlarm(dest: Destination, distance: Float) {
        Log.w(TAG, "TRIGGERING ARRIVAL ALARM for ${dest.name} at distance ${distance}m!")

        // Send high priority full screen alert notification
        val notification = createTriggeredAlarmNotification(dest.id, dest.name, distance)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every alarm shares one notification id, so a second destination triggering replaces the
        // first one's notification.
        notificationManager.notify(NOTIFICATION_ID_ALARM, notification)

        // Play ringtone and vibration via the alarm manager with the destination's ringtone
        alarmTriggerManager.startAlarm(dest.id, dest.name, distance, dest.ringtoneUri, true)
    }

    private fun startLocationUpdates(highAccuracy: Boolean) {
        // Set before the try, so the flag changes even when the request then fails with
        // SecurityException.
        isHighAccuracyMode = highAccuracy
        try {
            // First clear existing updates
            fusedLocationClient.removeLocationUpdates(locationCallback)

            // High accuracy asks for 3 s intervals, at least 2 s apart, after 10 m of movement.
            // Balanced asks for 15 s, at least 8 s, after 30 m. Both modes use
            // PRIORITY_HIGH_ACCURACY and differ only in timing and distance.
            val interval = if (highAccuracy) 3000L else 15000L
            val minUpdateDistance = if (highAccuracy) 10f else 30f

            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
                .setMinUpdateIntervalMillis(if (highAccuracy) 2000L else 8000L)
                .setMinUpdateDistanceMeters(minUpdateDistance)
                .setWaitForAccurateLocation(false)
                .build()

            // Delivered on the main looper, the same thread as serviceScope, so the shared sets
            // and counts are updated from one thread here.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            
            // Also fetch one instant last location to process immediately on start
            fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                if (loc != null) {
                    // The last known fix may be old, yet it goes through the same matching and can
                    // count as a radius hit.
                    handleLocationUpdate(loc)
                }
            }
        } catch (e: SecurityException) {
            // Without permission no updates are requested, but the service and its foreground
            // notification stay up.
            Log.e(TAG, "Location permission missing", e)
        }
    }

    /**
     * Stops updates, silences any alarm, cancels the alarm notification, removes the foreground
     * notification and stops the service. onDestroy then repeats the update removal and alarm
     * stop.
     */
    private fun stopTrackingAndSelf() {
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Error removing location updates", e)
        }
        
        // Also stop any triggered alarm
        alarmTriggerManager.stopAlarm()
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID_ALARM)
        
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Shows a name or a count. The next fix overwrites this with distance text.
     */
    private fun updateNotificationSummary() {
        if (activeDestinations.isEmpty()) return
        val statusText = if (activeDestinations.size == 1) {
            "Đang theo dõi: ${activeDestinations.first().name}"
        } else {
            "Đang theo dõi ${activeDestinations.size} vị trí báo thức"
        }
        updateTrackingNotification(statusText)
    }

    private fun createTrackingNotification(statusText: String): Notification {
        // Launch MainActivity
        val launcherIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 0 and 1 here, and 2 and 3 in the alarm notification, keep the four
        // PendingIntents distinct. FLAG_UPDATE_CURRENT replaces their extras on each rebuild.
        val launcherPendingIntent = PendingIntent.getActivity(
            this, 0, launcherIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Stop tracking pending intent
        val stopIntent = Intent(this, LocationTrackingService::class.java).apply {
            action = ACTION_STOP_TRACKING
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing with low priority: a quiet status that the user cannot swipe away. It offers a
        // stop action that sends ACTION_STOP_TRACKING.
        return NotificationCompat.Builder(this, "belvevia_location_tracking_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Báo thức vị trí đang hoạt động")
            .setContentText(statusText)
            .setOngoing(true)
            .setContentIntent(launcherPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Tắt tất cả", stopPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun updateTrackingNotification(text: String) {
        val notification = createTrackingNotification(text)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the foreground id replaces the foreground notification in place.
        notificationManager.notify(NOTIFICATION_ID_TRACKING, notification)
    }

    private fun createTriggeredAlarmNotification(destId: Long, destinationName: String, distance: Float): Notification {
        // Launch fullscreen alert when notification is opened or fired
        val alarmActivityIntent = Intent(this, FullscreenAlarmActivity::class.java).apply {
            // NEW_TASK allows starting from outside an activity. CLEAR_TOP reuses an existing
            // alarm activity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("extra_alarm_dest_name", destinationName)
            putExtra("extra_alarm_distance_meters", distance)
            putExtra(EXTRA_TRIGGERED_DEST_ID, destId)
        }
        // Because of FLAG_UPDATE_CURRENT with a fixed request code, the newest alarm's extras
        // replace the older ones. Both the activity and the dismiss action then carry the latest
        // destination id.
        val alarmContentPendingIntent = PendingIntent.getActivity(
            this, 2, alarmActivityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Dismiss/Disable Action
        val dismissIntent = Intent(this, LocationTrackingService::class.java).apply {
            action = ACTION_DISMISS_ALARM
            // Carrying the id makes dismissal disable only this destination instead of every
            // triggered one.
            putExtra(EXTRA_TRIGGERED_DEST_ID, destId)
        }
        val dismissPendingIntent = PendingIntent.getService(
            this, 3, dismissIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val distText = LocationUtils.formatDistance(distance)
        val notificationBody = "Bạn đã vào vùng $distText quanh $destinationName. Chuẩn bị xuống xe kẻo quá trạm!"

        // Maximum priority, public visibility and a full-screen intent let the alert show over the
        // lock screen.
        return NotificationCompat.Builder(this, "belvevia_alarm_trigger_channel")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("SẮP ĐẾN NƠI!")
            .setContentText(notificationBody)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(alarmContentPendingIntent, true)
            .addAction(android.R.drawable.ic_lock_power_off, "Tắt chuông", dismissPendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .build()
    }

    override fun onDestroy() {
        // Cancelled first so the destination collector stops and cannot call stopTrackingAndSelf
        // during teardown. Writes launched as NonCancellable still finish.
        serviceScope.cancel()
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            // Ignore
        }
        alarmTriggerManager.stopAlarm()
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "LocationTrackingService"
        const val ACTION_START_TRACKING = "com.belvevia.app.action.START_TRACKING"
        const val ACTION_STOP_TRACKING = "com.belvevia.app.action.STOP_TRACKING"
        const val ACTION_DISMISS_ALARM = "com.belvevia.app.action.DISMISS_ALARM"
        const val ACTION_SYNC_ENABLED_ALARMS = "com.belvevia.app.action.SYNC_ENABLED_ALARMS"
        
        const val EXTRA_TRIGGERED_DEST_ID = "extra_triggered_dest_id"

        private const val NOTIFICATION_ID_TRACKING = 1001
        private const val NOTIFICATION_ID_ALARM = 1002

        /**
         * Call this to start tracking or refresh subscription database collection.
         */
        fun sync(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_SYNC_ENABLED_ALARMS
            }
            // startForegroundService requires startForeground to follow, which the sync action
            // does in onStartCommand.
            context.startForegroundService(intent)
        }

        /**
         * Call this to completely terminate location tracking.
         */
        fun stop(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_STOP_TRACKING
            }
            // Delivers ACTION_STOP_TRACKING to onStartCommand, which disables every active
            // destination before stopping.
            context.startService(intent) // Just send another intent to signal
        }

        /**
         * Dismiss alarm without disabling all trackings.
         */
        fun dismiss(context: Context, destId: Long = -1L) {
            val intent = Intent(context, LocationTrackingService::class.java).apply {
                action = ACTION_DISMISS_ALARM
                putExtra(EXTRA_TRIGGERED_DEST_ID, destId)
            }
            context.startService(intent)
        }
    }
}
