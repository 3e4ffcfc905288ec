package com.sysatra.feature.people

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonClusterNaming
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.MePersonStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.datastore.PersonUnseenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.PersonTagPublisher
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.sysatra.core.database.ClusterServerLinkDao
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.ClusterServerLinkEntity
import android.util.Log
import kotlinx.coroutines.flow.Flow
import com.sysatra.core.model.PersonDto
import com.sysatra.core.database.EmptyNamedPersonRetention
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.deleteByClusterIdAndMediaIdsSafe
import com.sysatra.core.database.getByClusterIdsSafe

/**
 * Binds a display name to a face cluster: names it locally, clears confirmed faces
 * from other named people, optionally marks it as the user and pushes it to the server.
 */
@Singleton
class PersonNamingPipeline @Inject constructor(
    private val naming: PersonClusterNaming,
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
    private val tokenStore: AuthTokenStore,
    private val mePersonStore: MePersonStore,
    val shareStore: PersonClusterShareStore,
    private val personTagPublisher: PersonTagPublisher,
    private val unseenStore: PersonUnseenStore,
    private val mutationEpoch: PersonClusterMutationEpoch,
) {
    private val linkDao = database.clusterServerLinkDao()
    private val personClusterDao = database.personClusterDao()
    private val photoFaceDao = database.photoFaceDao()
    /**
     * SupervisorJob keeps one failed sync from cancelling other pending syncs on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun bind(
        clusterId: String,
        displayName: String,
        syncServer: Boolean = true,
        markAsMe: Boolean = false,
    ): Boolean {
        // A name with no effective value returns false before any state changes.
        val trimmed = PersonDisplayName.effective(displayName) ?: return false
        // Baselines are recorded before binding, so they stay in place even when naming.bind
        // refuses.
        unseenStore.ensureBaselines(listOf(trimmed))
        if (!naming.bind(clusterId, trimmed)) return false
        evictConfirmedFacesFromOtherNamedPeople(
            keepClusterIds = setOf(clusterId),
            keepDisplayName = trimmed,
        )
        if (markAsMe) {
            // Without a stored family, markAsMe is skipped silently and bind still succeeds.
            tokenStore.getFamily()?.id?.let { familyId ->
                mePersonStore.setMeDisplayName(trimmed, familyId)
            }
        }
        if (syncServer) {
            // Fire-and-forget: bind returns true before the server push finishes, and sync
            // failures never change its result. Reconciling albums waits for the push in the same
            // coroutine.
            scope.launch {
                syncServerPerson(clusterId, trimmed, markAsMe)
                reconcileOwnedFamilyAlbumsIfPossible()
            }
        }
        return true
    }

    suspend fun unbind(clusterId: String): Boolean = unbind(listOf(clusterId))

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

    companion object {
        private const val LOCAL_ME_SCOPE = "local"
        private const val TAG = "PersonNaming"
        private const val ME_SCOPE_LOCAL = "local"
    }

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

    // Flow that emits whenever any cluster's shared-with-family state changes.
    internal fun getSharingChanges(): Flow<Unit> = shareStore.changes

    // The set of cluster ids the active family has shared, read from the local
    // shared-cluster store. Falls back to the "local" family when no family is known.
    internal suspend fun sharedClusterIds(): Set<String> {
        val family = tokenStore.getFamily()
        // A blank family id is treated the same as having no family.
        val familyId = family?.id?.takeIf { it.isNotBlank() } ?: "local"
        return shareStore.sharedClusterIds(familyId)
    }

    // Whether any visible face cluster whose effective name matches [displayName]
    // is shared with the family.
    suspend fun isSharedWithFamily(displayName: String): Boolean {
        val effectiveName = PersonDisplayName.effective(displayName) ?: return false
        val family = tokenStore.getFamily()
        val familyId = family?.id?.takeIf { it.isNotBlank() } ?: "local"
        val clusterIds = personClusterDao.getVisible()
            .filter { PersonDisplayName.effective(it.displayName)?.equals(effectiveName, ignoreCase = true) == true }
            .map { it.clusterId }
        // Skips reading the share store when no visible cluster carries this name.
        if (clusterIds.isEmpty()) return false
        val sharedIds = shareStore.sharedClusterIds(familyId)
        // Returns true if any one matching cluster is shared. A person split across several
        // clusters counts as shared even when only some of them are.
        return clusterIds.any { it in sharedIds }
    }

    // Shares or unshares every visible cluster matching [displayName] with the family.
    // The change is applied locally and mirrored to the server only when both a family id
    // and an access token are available.
    suspend fun setSharedWithFamily(displayName: String, shared: Boolean): PersonShareToggle.Result {
        // A name with no effective form reports NoClusters without touching any store.
        val effectiveName = PersonDisplayName.effective(displayName)
            ?: return PersonShareToggle.Result(false, PersonShareToggle.Result.Kind.NoClusters)
        // Capture the matching cluster ids at toggle time.
        val clusterIds = personClusterDao.getVisible()
            .filter { PersonDisplayName.effective(it.displayName)?.equals(effectiveName, ignoreCase = true) == true }
            .map { it.clusterId }
        val family = tokenStore.getFamily()
        val serverFamilyId = family?.id?.takeIf { it.isNotBlank() }
        val accessToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
        // Local share state is keyed by "local" when there is no server family. The persist step
        // still receives the nullable serverFamilyId.
        val familyId = serverFamilyId ?: "local"
        val persist = PersonSharePeoplePersist(repository, linkDao)
        // Server mirroring needs both a non-blank family id and a non-blank access token. If
        // either is missing, PersonShareToggle is told there is no upload context.
        val hasUploadContext = serverFamilyId != null && accessToken != null
        val result = PersonShareToggle.apply(
            wanted = shared,
            clusterIds = clusterIds,
            canReachServer = hasUploadContext,
            writeLocal = { share -> clusterIds.forEach { shareStore.setShared(familyId, it, share) } },
            persistMatchesWanted = {
                shareWithFamily(
                    affectedClusterIds = clusterIds,
                    shared = shared,
                    persist = persist,
                    familyId = serverFamilyId,
                    trimmed = effectiveName,
                )
            },
            reconcile = { reconcileOwnedFamilyAlbumsIfPossible() },
        )
        // A rollback is only logged here; the caller still receives the result.
        if (result.kind == PersonShareToggle.Result.Kind.RolledBack) {
            Log.e("PersonNaming", "setSharedWithFamily rolled back shared=$shared name=$effectiveName")
        }
        return result
    }

    /**
     * Restore each owned person's detail-screen share switch
     * (`PersonClusterShareStore`) from the family's server links, then seed the
     * local "me" person from the server if it is still empty.
     *
     * Returns how many share flags were turned on.
     */
    suspend fun hydrateOwnedShareFlags(people: List<PersonDto>, familyId: String): Int {
        // A blank family id returns 0 before any reads or writes, so the "me" person is not seeded
        // either.
        if (familyId.isBlank()) return 0
        val links = linkDao.getAllForFamily(familyId)
        // One server person can link to several clusters, so each server id maps to a list of
        // cluster ids.
        val serverIdToClusters = links.groupBy({ it.serverPersonId }, { it.clusterId })
        val visibleClusters = personClusterDao.getVisible().map {
            PersonShareHydration.VisibleCluster(it.clusterId, it.displayName)
        }
        val actions = PersonShareHydration.plan(
            people = people,
            serverIdToClusters = serverIdToClusters,
            visible = visibleClusters,
            previouslyShared = shareStore.sharedClusterIds(familyId),
            linkedClusterIds = links.map { it.clusterId }.toSet(),
        )
        var turnedOn = 0
        actions.forEach {
            // Every planned action is written, including ones that switch sharing off.
            shareStore.setShared(familyId, it.clusterId, it.shared)
            // 自愈 links 表：cluster 没 server_person_id 映射时补一条。
            it.backfillServerPersonId?.let { sid ->
                linkDao.upsert(
                    ClusterServerLinkEntity(
                        familyId = familyId,
                        clusterId = it.clusterId,
                        serverPersonId = sid,
                    ),
                )
            }
            // The count follows the plan's flag, not the number of setShared calls.
            if (it.countsAsTurnedOn) turnedOn++
        }
        // Uses the map built before the loop, so links backfilled above are not seen by the "me"
        // decision in this call.
        seedMeFromServerIfLocalEmpty(people, familyId, serverIdToClusters)
        return turnedOn
    }

    /**
     * Seeds the local "me" person id and display name from the server data
     * when the hydration plan decides to.
     */
    private suspend fun seedMeFromServerIfLocalEmpty(
        people: List<PersonDto>,
        familyId: String,
        serverIdToClusters: Map<String, List<String>>,
    ) {
        // A null plan leaves both stored "me" values unchanged.
        val decision = MePersonServerHydration.plan(
            people = people,
            serverIdToClusters = serverIdToClusters,
            localMePersonId = mePersonStore.mePersonId(familyId),
            localMeDisplayName = mePersonStore.meDisplayName(familyId),
        ) ?: return
        mePersonStore.setMePersonId(decision.personId, familyId)
        mePersonStore.setMeDisplayName(decision.displayName, familyId)
    }

    // Evicts confirmed faces from other named people, then prunes the person clusters that lost all links.
    suspend fun evictConfirmedFacesFromOtherNamedPeople(
        keepClusterIds: Set<String>,
        keepDisplayName: String?,
    ) {
        // Without an effective display name for the kept person there is nothing to enforce, so
        // nothing is evicted.
        val keepName = PersonDisplayName.effective(keepDisplayName) ?: return
        // Ids are trimmed and blank ones dropped; if none remain, the method does nothing.
        val keepIds = keepClusterIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (keepIds.isEmpty()) return

        val keepFaces = photoFaceDao.getByClusterIdsSafe(keepIds.toList())
        if (keepFaces.isEmpty()) return

        val clusters = personClusterDao.getAll()
        val namesByCluster = clusters.mapNotNull { c ->
            PersonDisplayName.effective(c.displayName)?.let { c.clusterId to it }
        }.toMap()
        if (namesByCluster.isEmpty()) return

        val otherNamedIds = namesByCluster.keys.toList()
        val namedFaces = photoFaceDao.getByClusterIdsSafe(otherNamedIds)

        val evictions = ConfirmedFaceExclusiveOwnership.evictions(
            keepFaces.map {
                ConfirmedFaceExclusiveOwnership.FaceKey(
                    it.mediaId, it.bboxLeft, it.bboxTop, it.bboxRight, it.bboxBottom,
                )
            },
            namedFaces.map {
                ConfirmedFaceExclusiveOwnership.NamedFace(
                    it.clusterId,
                    namesByCluster[it.clusterId] ?: "",
                    it.mediaId,
                    it.bboxLeft,
                    it.bboxTop,
                    it.bboxRight,
                    it.bboxBottom,
                )
            },
            keepIds,
            keepName,
        )
        if (evictions.isEmpty()) return

        val removedClusterIds = LinkedHashSet<String>()
        for ((clusterId, rows) in evictions.groupBy { it.clusterId }) {
            photoFaceDao.deleteByClusterIdAndMediaIdsSafe(
                clusterId,
                rows.map { it.mediaId }.distinct(),
            )
            removedClusterIds += clusterId
        }

        // Counts are read after the deletions, so a cluster missing from the result has no links
        // left and is treated as zero.
        val linkCounts = photoFaceDao.countLinksByCluster().associate { it.clusterId to it.linkCount }
        val zeroLinkClusterIds = mutableListOf<String>()
        for (id in removedClusterIds) {
            val remaining = linkCounts[id] ?: 0
            personClusterDao.updateFaceCount(id, remaining)
            if (remaining == 0) zeroLinkClusterIds += id
        }
        // Face counts already changed, so the epoch is bumped even when no cluster needs pruning.
        if (zeroLinkClusterIds.isEmpty()) {
            mutationEpoch.bump()
            return
        }

        // Without a family, or with a blank family id, shares are looked up under the "local"
        // scope.
        val scope = tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: "local"
        val sharedClusterIds = shareStore.sharedClusterIds(scope)
        val allClustersAfterEvict = personClusterDao.getAll()
        // Names are grouped lowercased, so clusters whose names differ only in case count as the
        // same person for retention.
        val sameNameIdsByLower = allClustersAfterEvict
            .mapNotNull { c ->
                PersonDisplayName.effective(c.displayName)?.let { name ->
                    name.lowercase() to c.clusterId
                }
            }
            .groupBy({ it.first }, { it.second })

        for (clusterId in zeroLinkClusterIds) {
            val displayNameForCluster = allClustersAfterEvict.find { it.clusterId == clusterId }?.displayName
            val lower = PersonDisplayName.effective(displayNameForCluster)?.lowercase()
            val sameNameClusterIds = lower?.let { sameNameIdsByLower[it] }.orEmpty()
            if (EmptyNamedPersonRetention.shouldRetain(
                    displayNameForCluster,
                    clusterId,
                    sameNameClusterIds,
                    sharedClusterIds,
                )
            ) {
                // A retained cluster stays in place with a face count of zero.
                personClusterDao.updateFaceCount(clusterId, 0)
            } else {
                // The naming binding is removed before the cluster row itself is deleted.
                naming.unbind(clusterId)
                personClusterDao.delete(clusterId)
            }
        }
        mutationEpoch.bump()
    }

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
                val person = repository.createPerson(displayName = displayName)
                // The link is stored right after creation so a later call for this cluster renames
                // the same server person instead of creating another.
                linkDao.upsert(
                    ClusterServerLinkEntity(
                        familyId = familyId,
                        clusterId = clusterId,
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
        PersonShareVectors.encodeExemplars(photoFaceDao.getByClusterId(clusterId)).orEmpty()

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
        val sharedBefore = shareStore.sharedClusterIds(familyId)
        val updated = hydrateOwnedShareFlags(people, familyId)
        val sharedAfter = shareStore.sharedClusterIds(familyId)
        // Albums are reconciled once per batch, and only when at least one flag changed.
        if (updated > 0 || sharedBefore != sharedAfter) {
            reconcileOwnedFamilyAlbumsIfPossible()
        }
        return updated
    }

    data class SetMeResult(val applied: Boolean, val showHintToast: Boolean)

    /**
     * Returns applied = false only when no non-blank id is found; nothing is written then.
     */
    suspend fun setMe(group: NamedGroup, set: Boolean): SetMeResult {
        val scopeId = meScopeId()
        /**
         * Unsetting clears both values whatever group is passed.
         */
        if (!set) {
            mePersonStore.setMePersonId(null, scopeId)
            mePersonStore.setMeDisplayName(null, scopeId)
            return SetMeResult(applied = true, showHintToast = false)
        }
        // Prefer a linked server person id; fall back to the representative cluster id.
        val personId = group.clusterIds.firstNotNullOfOrNull { cid ->
            linkDao.getServerPersonId(scopeId, cid)?.takeIf { it.isNotBlank() }
        } ?: group.representativeClusterId.takeIf { it.isNotBlank() }
            ?: return SetMeResult(applied = false, showHintToast = false)
        mePersonStore.setMePersonId(personId, scopeId)
        mePersonStore.setMeDisplayName(group.displayName, scopeId)
        /**
         * The hint flag is read before it is set, so only the first successful mark in each scope
         * returns showHintToast = true.
         */
        val hintShown = mePersonStore.hasShownMeMarkedHint(scopeId)
        if (!hintShown) mePersonStore.markMeMarkedHintShown(scopeId)
        return SetMeResult(applied = true, showHintToast = !hintShown)
    }

    suspend fun meIdentity(): Pair<String?, String?> {
        val scopeId = meScopeId()
        // The pair is (display name, person id), in that order.
        return mePersonStore.meDisplayName(scopeId) to mePersonStore.mePersonId(scopeId)
    }

    /**
     * A blank family id is treated like a missing one and falls back to the "local" scope.
     */
    private suspend fun meScopeId(): String =
        tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() } ?: ME_SCOPE_LOCAL
}
