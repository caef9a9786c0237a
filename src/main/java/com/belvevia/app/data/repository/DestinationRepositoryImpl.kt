/*
 * Adapts the DAO to the domain repository interface, converting each DestinationEntity to a
 * Destination on reads and each Destination to an entity on writes. Query methods return flows
 * whose emissions are remapped. Lookups and writes are suspend calls passed straight to the DAO.
 */
package com.belvevia.app.data.repository

import com.belvevia.app.data.local.DestinationDao
import com.belvevia.app.data.local.entity.DestinationEntity
import com.belvevia.app.domain.model.Destination
import com.belvevia.app.domain.repository.DestinationRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DestinationRepositoryImpl(
    private val dao: DestinationDao
) : DestinationRepository {

    /**
     * Each list the DAO flow emits is converted element by element, so subscribers get a new
     * domain list on every emission.
     */
    override fun getAllDestinations(): Flow<List<Destination>> =
        dao.getAllDestinations().map { entities ->
            entities.map { it.toDomainModel() }
        }

    override fun getEnabledDestinations(): Flow<List<Destination>> =
        dao.getEnabledDestinations().map { entities ->
            entities.map { it.toDomainModel() }
        }

    override fun getFavoriteDestinations(): Flow<List<Destination>> =
        dao.getFavoriteDestinations().map { entities ->
            entities.map { it.toDomainModel() }
        }

    /**
     * When the DAO finds no row, the safe call yields null instead of attempting a conversion.
     */
    override suspend fun getDestinationById(id: Long): Destination? =
        dao.getDestinationById(id)?.toDomainModel()

    override suspend fun insertOrUpdate(destination: Destination): Long =
        dao.insertOrUpdate(DestinationEntity.fromDomainModel(destination))

    override suspend fun setAlarmEnabled(id: Long, isEnabled: Boolean) =
        dao.setAlarmEnabled(id, isEnabled)

    override suspend fun deleteDestination(destination: Destination) =
        dao.delete(DestinationEntity.fromDomainModel(destination))
}
