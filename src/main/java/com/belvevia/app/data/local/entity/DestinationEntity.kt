/*
 * Room row for a saved destination and its two-way mapping to the domain Destination, copied field
 * by field across all eleven columns. Adding a column means editing both mappers as well as the
 * entity.
 */
package com.belvevia.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belvevia.app.domain.model.Destination

/**
 * Booleans are stored as integers, which is why the DAO filters compare isEnabled and isFavorite
 * with 1; id 0 makes Room assign a new key on insert.
 */
@Entity(tableName = "destinations")
data class DestinationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val defaultRadiusMeters: Float,
    val isFavorite: Boolean,
    val isEnabled: Boolean,
    val ringtoneUri: String?,
    val ringtoneName: String?,
    val createdAt: Long
) {
    fun toDomainModel() = Destination(
        id = id,
        name = name,
        address = address,
        latitude = latitude,
        longitude = longitude,
        defaultRadiusMeters = defaultRadiusMeters,
        isFavorite = isFavorite,
        isEnabled = isEnabled,
        ringtoneUri = ringtoneUri,
        ringtoneName = ringtoneName,
        createdAt = createdAt
    )

    companion object {
        fun fromDomainModel(destination: Destination) = DestinationEntity(
            id = destination.id,
            name = destination.name,
            address = destination.address,
            latitude = destination.latitude,
            longitude = destination.longitude,
            defaultRadiusMeters = destination.defaultRadiusMeters,
            isFavorite = destination.isFavorite,
            isEnabled = destination.isEnabled,
            ringtoneUri = destination.ringtoneUri,
            ringtoneName = destination.ringtoneName,
            createdAt = destination.createdAt
        )
    }
}
