/*
 * Room access to past searches, newest first; calling deleteDuplicate before insert keeps one row
 * per name and subtitle pair, carrying the newer time.
 */
package com.belvevia.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.belvevia.app.data.local.entity.SearchHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SearchHistoryDao {
    @Query("SELECT * FROM search_history ORDER BY searchedAt DESC, id DESC")
    fun getRecentHistory(): Flow<List<SearchHistoryEntity>>

    /**
     * The title argument is compared with the name column.
     */
    @Query("DELETE FROM search_history WHERE name = :title AND subtitle = :subtitle")
    suspend fun deleteDuplicate(title: String, subtitle: String)

    @Insert
    suspend fun insert(entry: SearchHistoryEntity)

    @Query("DELETE FROM search_history")
    suspend fun clearAll()
}
