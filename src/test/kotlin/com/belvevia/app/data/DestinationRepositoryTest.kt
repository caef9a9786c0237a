/*
 * Checks the repository's round trip, update in place, lookups and ordered, filtered Flow queries,
 * reading only each Flow's first emission.
 */
package com.belvevia.app.data

import com.belvevia.app.domain.model.Destination
import com.belvevia.app.repository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DestinationRepositoryImpl over the app's own Room database. */
@RunWith(RobolectricTestRunner::class)
class DestinationRepositoryTest {

    /**
     * Every destination shares one coordinate; fields not passed keep Destination's defaults, and
     * both sides of the equality checks rely on those defaults.
     */
    private fun destination(name: String, createdAt: Long, enabled: Boolean = false, favorite: Boolean = false) =
        Destination(name = name, latitude = 10.8, longitude = 106.7, isEnabled = enabled, isFavorite = favorite, createdAt = createdAt)

    @Test
    fun insertThenUpdateKeepsOneRowAndLooksUpById() = runBlocking {
        val id = repository.insertOrUpdate(destination("Bến xe", 1).copy(ringtoneUri = "content://tone/1", ringtoneName = "Chuông"))
        // Saving the fetched copy keeps its id, so the update replaces the row rather than adding
        // one, and the untouched ringtone fields survive it.
        repository.insertOrUpdate(repository.getDestinationById(id)!!.copy(name = "Bến xe Miền Đông", defaultRadiusMeters = 450f))

        val stored = repository.getAllDestinations().first().single()
        assertEquals(destination("Bến xe Miền Đông", 1).copy(id = id, defaultRadiusMeters = 450f, ringtoneUri = "content://tone/1", ringtoneName = "Chuông"), stored)
        assertEquals(stored, repository.getDestinationById(id))
        // Only one row exists, so id + 1 matches nothing.
        assertNull(repository.getDestinationById(id + 1))
    }

    @Test
    fun filtersKeepCreationOrderAndFollowEnableAndDelete() = runBlocking {
        // The insert order B, A, C differs from the createdAt order 20, 10, 30, so the expected A,
        // B, C shows the lists sort by creation time, not insertion.
        val later = repository.insertOrUpdate(destination("B", 20, enabled = true, favorite = true))
        val earlier = repository.insertOrUpdate(destination("A", 10, enabled = true))
        val off = repository.insertOrUpdate(destination("C", 30, favorite = true))

        assertEquals(listOf("A", "B", "C"), repository.getAllDestinations().first().map { it.name })
        assertEquals(listOf("A", "B"), repository.getEnabledDestinations().first().map { it.name })
        assertEquals(listOf("B", "C"), repository.getFavoriteDestinations().first().map { it.name })

        repository.setAlarmEnabled(off, true)
        repository.setAlarmEnabled(earlier, false)
        // Enabling C and disabling A leaves B (20) and C (30) enabled, in that order.
        assertEquals(listOf(later, off), repository.getEnabledDestinations().first().map { it.id })

        repository.deleteDestination(repository.getDestinationById(later)!!)
        assertEquals(listOf("A", "C"), repository.getAllDestinations().first().map { it.name })
        assertEquals(listOf("C"), repository.getFavoriteDestinations().first().map { it.name })
    }
}
