/*
 * Shared helpers for the Robolectric tests: the running application, a repository over its Room
 * database, a blocking snapshot of stored destinations, permission grants and a polling wait.
 */
package com.belvevia.app

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvevia.app.data.repository.DestinationRepositoryImpl
import com.belvevia.app.domain.model.Destination
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

val app: BelveViaApplication get() = ApplicationProvider.getApplicationContext()

/**
 * This is a getter, so each use builds a new repository, all over the same database.
 */
val repository get() = DestinationRepositoryImpl(app.database.destinationDao())

fun storedDestinations(): List<Destination> = runBlocking { repository.getAllDestinations().first() }

/**
 * Robolectric's shadow grants the permissions directly, so no dialog appears in tests.
 */
fun grantLocationAndNotifications() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS
)

/**
 * Runs the main looper, a frame at a time so that layout barriers clear, until [condition] holds;
 * Room and coroutines work on other threads meanwhile.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    // The loop gives up after 10 seconds; fail throws, which ends it.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}
