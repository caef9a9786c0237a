/*
 * Application subclass that, at process start, publishes itself through a static instance and
 * registers the two notification channels the app posts to; the Room database is built lazily on
 * the first read of database and then shared.
 */
package com.belvevia.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.room.Room
import com.belvevia.app.data.local.BelveViaDatabase

class BelveViaApplication : Application() {

    /**
     * The lazy delegate builds the database once, on whichever thread reads it first, and every
     * later read returns that same object.
     */
    val database: BelveViaDatabase by lazy {
        Room.databaseBuilder(this, BelveViaDatabase::class.java, "belvevia.db").build()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The channel ids are plain strings, so code posting notifications must use exactly the
        // same text.
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "belvevia_location_tracking_channel",
                getString(R.string.location_service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = getString(R.string.location_service_channel_desc) }
        )
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "belvevia_alarm_trigger_channel",
                getString(R.string.alarm_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = getString(R.string.alarm_channel_desc) }
        )
    }

    companion object {
        // Kotlin callers read `instance` or call getInstance(); the getter is renamed on the JVM so
        // that the two don't clash.
        lateinit var instance: BelveViaApplication
            @JvmName("instance") get
            private set

        fun getInstance(): BelveViaApplication = instance
    }
}
