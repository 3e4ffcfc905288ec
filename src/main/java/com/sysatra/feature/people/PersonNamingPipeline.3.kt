package com.sysatra.feature.people

import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.ClusterServerLinkEntity
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PersonClusterNaming
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.PersonUnseenStore
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Singleton
class PersonNamingPipeline @Inject constructor(
    private val naming: PersonClusterNaming,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val unseenStore: PersonUnseenStore,
    private val linkDao: ClusterServerLinkDao,
    private val personClusterDao: PersonClusterDao,
    private val scope: CoroutineScope,
) {
    companion object

    /**
     * Bind a whole-group merge to a SINGLE, shared [displayName] — the names-as-groups contract:
     * every cluster in [clusterIds] carries that one name. Returns true when at least one local
     * person was renamed; false for a blank name, no clusters, or nothing renamed. Server sync
     * runs in the background and never blocks the local update. On sync the members are linked
     * to the primary's server person.
     */
    suspend fun bindClusters(clusterIds: List<String>, displayName: String): Boolean {
        if (clusterIds.isEmpty()) return false
        val name = PersonDisplayName.effective(displayName) ?: return false
        // Mark the name as seen up to now BEFORE naming it, so its existing photos
        // don't count as new.
        unseenStore.ensureBaselines(listOf(name))
        var renamed = false
        // forEach, not any: every cluster must be bound even after the first success, since any
        // would stop at the first true.
        clusterIds.forEach { if (naming.bind(it, name)) renamed = true }
        if (!renamed) return false

        // Names-as-groups: one display name is one local group, so evict confirmed faces
        // from other people carrying the same name, keeping the just-bound clusters.
        evictConfirmedFacesFromOtherNamedPeople(clusterIds.toSet(), name)

        // The first id is the primary; an empty list never reaches here.
        val primary = clusterIds.first()
        val others = clusterIds.drop(1)
        scope.launch {
            syncServerPerson(primary, name)
            val familyId = tokenStore.getFamily()?.id ?: return@launch
            // Members get linked only when the primary has a server link after the sync; otherwise
            // the launch ends without writing any links.
            val serverId = linkDao.getServerPersonId(familyId, primary) ?: return@launch
            others.forEach { clusterId ->
                linkDao.upsert(ClusterServerLinkEntity(familyId, clusterId, serverId))
            }
            reconcileOwnedFamilyAlbumsIfPossible()
        }
        // Returns before the launched sync finishes, so callers see only the local result.
        return true
    }

    /**
     * Rename every local person whose effective name is [oldName] to [newName] (case-insensitive
     * group match). Renames locally, carries the "last seen" read baseline over to the new name,
     * and pushes the rename for the primary's linked server person in the background. Returns
     * true if anything was renamed.
     */
    suspend fun renameGroup(oldName: String, newName: String): Boolean {
        val from = PersonDisplayName.effective(oldName) ?: return false
        val to = PersonDisplayName.effective(newName) ?: return false
        // A case-only change such as "ann" to "Ann" counts as the same group, so nothing is
        // renamed.
        if (from.equals(to, ignoreCase = true)) return false
        val members = personClusterDao.getVisible().filter {
            PersonDisplayName.effective(it.displayName)?.equals(from, ignoreCase = true) == true
        }
        if (members.isEmpty()) return false

        // Move the read baseline first (it's keyed by the name), then rename each member.
        unseenStore.renameLastSeen(from, to)
        // Bind results are ignored here; the method returns true whenever at least one visible
        // person matched.
        members.forEach { naming.bind(it.clusterId, to) }

        // Push the rename to the primary's linked server person only; failures are ignored.
        scope.launch {
            val familyId = tokenStore.getFamily()?.id ?: return@launch
            // The primary is whichever matching person getVisible lists first.
            val primaryCid = members.first().clusterId
            val serverId = linkDao.getServerPersonId(familyId, primaryCid) ?: return@launch
            runCatching { repository.updatePerson(serverId, to) }
            reconcileOwnedFamilyAlbumsIfPossible()
        }
        return true
    }

}
