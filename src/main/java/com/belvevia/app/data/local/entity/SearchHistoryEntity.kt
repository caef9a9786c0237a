/*
 * One remembered search pick with coordinates; id 0 lets Room assign a key, and searchedAt
 * defaults to the time of construction.
 */
package com.belvevia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "search_history")
data class SearchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val subtitle: String,
    val latitude: Double,
    val longitude: Double,
    val searchedAt: Long = System.currentTimeMillis()
)
