/*
 * Domain-level contract for saved destinations, matching DestinationDao query for query but in
 * Destination models; list readers return Flows, while writers and the id lookup suspend.
 */
package com.belvevia.app.domain.repository

import com.belvevia.app.domain.model.Destination
import kotlinx.coroutines.flow.Flow

interface DestinationRepository {
    fun getAllDestinations(): Flow<List<Destination>>
    fun getEnabledDestinations(): Flow<List<Destination>>
    fun getFavoriteDestinations(): Flow<List<Destination>>
    suspend fun getDestinationById(id: Long): Destination?
    suspend fun insertOrUpdate(destination: Destination): Long
    suspend fun setAlarmEnabled(id: Long, isEnabled: Boolean)
    suspend fun deleteDestination(destination: Destination)
}
