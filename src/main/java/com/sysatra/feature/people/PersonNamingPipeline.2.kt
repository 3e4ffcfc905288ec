package com.sysatra.feature.people

import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonClusterNaming
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.datastore.PersonClusterShareStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Singleton
class PersonNamingPipeline @Inject constructor(
    private val naming: PersonClusterNaming,
    private val tokenStore: AuthTokenStore,
    private val mePersonStore: MePersonStore,
    private val shareStore: PersonClusterShareStore,
    private val linkDao: ClusterServerLinkDao,
    private val personClusterDao: PersonClusterDao,
    private val scope: CoroutineScope,
) {

    /**
     * Removes a name/label from the local person cluster(s) only.
     *
     * Drops each cluster's share row and server link, clears the "me" binding when its
     * display name was among the removed ones, and then reconciles owned family albums
     * in the background. Returns false when no cluster was unbound.
     */
    suspend fun unbind(clusterIds: Collection<String>): Boolean {
        // Ids are trimmed, blanks dropped and duplicates merged, so [" a", "a", ""] becomes ["a"].
        val ids = clusterIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) return false
        // Display names are read before naming.unbind runs, so the later "me" check compares
        // against the names held before unbinding.
        val removedNames = ids.mapNotNull { id ->
            val display = personClusterDao.getById(id)?.displayName
            PersonDisplayName.effective(display)
        }.toSet()

        var changed = false
        ids.forEach { id ->
            if (naming.unbind(id)) changed = true
        }
        if (!changed) return false

        val family = tokenStore.getFamily()
        val familyId = family?.id?.takeIf { it.isNotBlank() }
        // Without a usable family (null or blank id), the share row is cleared under the "local"
        // key and no server link is deleted.
        val shareFamilyId = familyId ?: "local"
        ids.forEach { id ->
            shareStore.setShared(shareFamilyId, id, false)
            if (familyId != null) {
                linkDao.delete(familyId, id)
            }
        }

        // Clear the me binding when its display name was just removed.
        val scopeId = meScopeId()
        val meName = mePersonStore.meDisplayName(scopeId)
        // Names match case-insensitively, so "Ana" clears "ana".
        if (meName != null && removedNames.any { it.equals(meName, ignoreCase = true) }) {
            mePersonStore.setMePersonId(null, scopeId)
            mePersonStore.setMeDisplayName(null, scopeId)
        }

        // Fire-and-forget: unbind returns true before reconciliation finishes.
        scope.launch {
            reconcileOwnedFamilyAlbumsIfPossible()
        }
        return true
    }

}
