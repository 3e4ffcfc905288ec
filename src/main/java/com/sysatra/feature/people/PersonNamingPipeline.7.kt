package com.sysatra.feature.people

import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.ClusterServerLinkEntity
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.model.PersonDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.PersonTagPublisher
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PersonNamingPipeline @Inject constructor(
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val mePersonStore: MePersonStore,
    private val personTagPublisher: PersonTagPublisher,
    private val linkDao: ClusterServerLinkDao,
    private val personClusterDao: PersonClusterDao,
    private val photoFaceDao: PhotoFaceDao
) {
    /** Creates or renames the server person row and optionally marks it as the current user. */
    private suspend fun syncServerPerson(
        clusterId: String,
        displayName: String,
        markAsMe: Boolean = false
    ) {
        // Without a family, family id or non-blank token, nothing is sent.
        val family = tokenStore.getFamily() ?: return
        val familyId = family.id ?: return
        val token = tokenStore.getAccessToken()
        if (token.isNullOrBlank()) return
        try {
            // A server person is looked up per family and cluster, so the same cluster in another
            // family gets its own server person.
            val existingServerPersonId = linkDao.getServerPersonId(familyId, clusterId)
            if (existingServerPersonId == null) {
                val person = repository.createPerson(displayName = displayName, isLover = false)
                // The link is stored right after creation so a later call for this cluster renames
                // the same server person instead of creating another.
                linkDao.upsert(
                    ClusterServerLinkEntity(
                        familyId = familyId,
                        localClusterId = clusterId,
                        serverPersonId = person.id
                    )
                )
                if (markAsMe) {
                    mePersonStore.setMePersonId(person.id, familyId)
                }
                return
            }
            repository.updatePerson(personId = existingServerPersonId, displayName = displayName)
            if (markAsMe) {
                mePersonStore.setMePersonId(existingServerPersonId, familyId)
            }
        } catch (err: Exception) {
            // Failures are logged and swallowed, so callers never learn whether the server row was
            // created, renamed or marked as the current user.
            android.util.Log.w("PersonNaming", "syncServerPerson failed cluster=$clusterId", err)
        }
    }

    /** Encoded centroid embedding of the cluster, or null when it has none. */
    internal suspend fun encodedCentroid(clusterId: String): String? {
        val bytes = personClusterDao.getById(clusterId)?.centroidEmbedding ?: return null
        return PersonShareVectors.encodeBytes(bytes)
    }

    /** Encoded exemplar embeddings of the cluster's faces. */
    internal suspend fun encodedExemplars(clusterId: String): List<String> =
        PersonShareVectors.encodeExemplars(photoFaceDao.getByClusterId(clusterId))

    private suspend fun reconcileOwnedFamilyAlbumsIfPossible() {
        // A blank family id or a null or blank token skips reconciliation silently.
        val familyId = tokenStore.getFamily()?.id?.takeUnless { it.isBlank() } ?: return
        val token = tokenStore.getAccessToken() ?: return
        if (token.isBlank()) return
        personTagPublisher.reconcileOwnedFamilyAlbums(familyId, token)
    }

    /**
     * Hydrates the owned share flags and reconciles owned family albums once when any flag changed.
     */
    suspend fun hydrateOwnedShareFlagsAndReconcile(people: List<PersonDto>, familyId: String): Int {
        val updated = hydrateOwnedShareFlags(people, familyId)
        // Albums are reconciled once per batch, and only when at least one flag changed.
        if (updated > 0) {
            reconcileOwnedFamilyAlbumsIfPossible()
        }
        return updated
    }

}
