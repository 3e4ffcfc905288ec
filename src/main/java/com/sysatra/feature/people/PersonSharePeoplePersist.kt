/*
 * Pushes a sharing change for a group of local clusters to the server, keyed on the first cluster
 * id. If that cluster has no stored server link, a server person is created with the given name,
 * share flag and centroid data, and every cluster is linked to it. Otherwise the linked person is
 * updated. An update that fails with code 404 falls back to the create-and-link path, and any
 * other API error propagates to the caller.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.ClusterServerLinkEntity
import com.sysatra.core.model.PersonDto
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository

/** Persists share flips for locally-named people (creates server person when needed). */
internal class PersonSharePeoplePersist(
    private val repository: SysaTraRepository,
    private val linkDao: ClusterServerLinkDao,
) {
    /**
     * clusterIds must be non-empty, because first() throws NoSuchElementException on an empty list
     * before any server call. Only the first cluster's link decides between create and update. On
     * the update path the other clusters' links are left untouched.
     */
    suspend fun persist(
        familyId: String,
        clusterIds: List<String>,
        displayName: String,
        shared: Boolean,
        centroidB64: String?,
        centroidModel: String?,
        exemplarsB64: List<String>,
    ): PersonDto {
        val primaryId = clusterIds.first()
        val existingServerId = linkDao.getServerPersonId(familyId, primaryId)
        if (existingServerId == null) {
            return createAndLink(
                familyId, clusterIds, displayName, shared,
                centroidB64, centroidModel, exemplarsB64,
            )
        }
        return persistSharedFlag(
            personId = existingServerId,
            shared = shared,
            centroidB64 = centroidB64,
            centroidModel = centroidModel,
            exemplarsB64 = exemplarsB64,
            familyId = familyId,
            clusterIds = clusterIds,
            displayName = displayName,
        )
    }

    private suspend fun createAndLink(
        familyId: String,
        clusterIds: List<String>,
        displayName: String,
        shared: Boolean,
        centroidB64: String?,
        centroidModel: String?,
        exemplarsB64: List<String>,
    ): PersonDto {
        // The clusters are linked right after creation, before any shared-flag correction, so the
        // links are already stored even if the follow-up update throws.
        val created = repository.createPerson(
            displayName = displayName,
            shared = shared,
            centroidB64 = centroidB64,
            centroidModel = centroidModel,
            exemplarsB64 = exemplarsB64,
        )
        linkAll(familyId, clusterIds, created.id)
        // A second call is made only when the created person's shared value differs from the
        // requested one. For example, requesting true and getting back false triggers updatePerson
        // with shared = true, and the update's result is returned instead of created.
        if (created.shared != shared) {
            return repository.updatePerson(
                personId = created.id,
                shared = shared,
                centroidB64 = centroidB64,
                centroidModel = centroidModel,
                exemplarsB64 = exemplarsB64,
            )
        }
        return created
    }

    private suspend fun persistSharedFlag(
        personId: String,
        shared: Boolean,
        centroidB64: String?,
        centroidModel: String?,
        exemplarsB64: List<String>,
        familyId: String,
        clusterIds: List<String>,
        displayName: String,
    ): PersonDto {
        return try {
            repository.updatePerson(
                personId = personId,
                shared = shared,
                centroidB64 = centroidB64,
                centroidModel = centroidModel,
                exemplarsB64 = exemplarsB64,
            )
        } catch (e: ApiException) {
            // The server person is gone: create a new one and relink the clusters.
            if (e.code != 404) throw e
            // linkAll writes each cluster's row again with the new person id, so the stale server
            // id is replaced for every cluster in clusterIds.
            createAndLink(
                familyId, clusterIds, displayName, shared,
                centroidB64, centroidModel, exemplarsB64,
            )
        }
    }

    private suspend fun linkAll(
        familyId: String,
        clusterIds: List<String>,
        serverPersonId: String,
    ) {
        // Writes one link row per cluster id, first id first, with all rows pointing at
        // serverPersonId under the same familyId.
        linkDao.upsert(
            ClusterServerLinkEntity(
                clusterId = clusterIds.first(),
                familyId = familyId,
                serverPersonId = serverPersonId,
            ),
        )
        for (extra in clusterIds.drop(1)) {
            linkDao.upsert(
                ClusterServerLinkEntity(
                    clusterId = extra,
                    familyId = familyId,
                    serverPersonId = serverPersonId,
                ),
            )
        }
    }
}
