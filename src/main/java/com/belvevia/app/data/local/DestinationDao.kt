/*
 * Room queries over the destinations table; the three list queries return Flows that Room runs
 * again whenever the table changes, all sorted by createdAt with id breaking ties.
 */
package com.belvevia.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.belvevia.app.data.local.entity.DestinationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DestinationDao {
    /**
     * With equal createdAt values the generated id decides, so a row inserted later comes later.
     */
    @Query("SELECT * FROM destinations ORDER BY createdAt, id")
    fun getAllDestinations(): Flow<List<DestinationEntity>>

    @Query("SELECT * FROM destinations WHERE isEnabled = 1 ORDER BY createdAt, id")
    fun getEnabledDestinations(): Flow<List<DestinationEntity>>

    @Query("SELECT * FROM destinations WHERE isFavorite = 1 ORDER BY createdAt, id")
    fun getFavoriteDestinations(): Flow<List<DestinationEntity>>

    @Query("SELECT * FROM destinations WHERE id = :id")
    suspend fun getDestinationById(id: Long): DestinationEntity?

    /** A row with id 0 gets a new id; an existing id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(destination: DestinationEntity): Long

    /**
     * Changes only the isEnabled flag; an unknown id matches no row and nothing happens.
     */
    @Query("UPDATE destinations SET isEnabled = :isEnabled WHERE id = :id")
    suspend fun setAlarmEnabled(id: Long, isEnabled: Boolean)

    @Delete
    suspend fun delete(destination: DestinationEntity)
}
