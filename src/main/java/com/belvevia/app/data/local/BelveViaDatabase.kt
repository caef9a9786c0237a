/*
 * Room database holding the destinations and search_history tables at schema version 1; each
 * abstract getter returns Room's generated DAO for one table.
 */
package com.belvevia.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.belvevia.app.data.local.entity.DestinationEntity
import com.belvevia.app.data.local.entity.SearchHistoryEntity

@Database(
    entities = [DestinationEntity::class, SearchHistoryEntity::class],
    version = 1,
    exportSchema = false
)
abstract class BelveViaDatabase : RoomDatabase() {
    abstract fun destinationDao(): DestinationDao
    abstract fun searchHistoryDao(): SearchHistoryDao
}
