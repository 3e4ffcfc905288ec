/*
 * Builds lists that pair an asset fingerprint with the server person ids seen in it, and either
 * returns them to callers or publishes them for one album. To do this it joins face-cluster edges
 * per media id with the clusters the user shared for a scope and with the cluster-to-server-person
 * links. Both sides are widened by matching lowercased effective display names, via
 * expandSharedClusterIds and expandClusterToServer. Separately, it decides which albums are
 * eligible from server listings, locally known albums and the cached rolling album, and queues
 * them in the outbox. The only mutable state is the timestamp that throttles repeated enqueues.
 */
package com.sysatra.feature.shared

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.core.database.clusterMediaLinksForMediaIdsSafe
import com.sysatra.core.database.getFingerprintIndexByMediaIdsSafe
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.PersonClusterShareStore
import com.sysatra.core.datastore.RollingAlbumIdStore
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.PublishPersonTagItemDto
import com.sysatra.core.model.effectiveCanContribute
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.core.network.NetworkMonitor
import dagger.Lazy
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Publishes `(assetFingerprintId → person ids)` tags to the server for family albums
 * whose visibility accepts client person-tag publishes.
 *
 *  - [reconcile] — recomputes the tag list for one album from the current local state
 *    and ships it. Returns [PersonTagReconcileOutcome.Published] on success and
 *    [PersonTagReconcileOutcome.Retry] when offline, when nothing is shippable yet,
 *    or when the publish call fails.
 *
 *  - [tagsForAlbumAdd] / [tagsForNewAlbum] — build the `(fingerprint, personIds)` list
 *    for items already in hand; return null when nothing should be published.
 */
@Singleton
class PersonTagPublisher @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val shareStore: PersonClusterShareStore,
    private val database: SysaTraDatabase,
    private val repository: SysaTraRepository,
    private val networkMonitor: NetworkMonitor,
    private val outbox: Lazy<PersonTagOutbox>,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val rollingAlbumIdStore: RollingAlbumIdStore,
) {
    /**
     * DAO handles are fetched once, when this singleton is built, and every call reuses them.
     */
    private val faceDao = database.photoFaceDao()
    private val assetDaoLocal = database.localAssetDao()
    private val linkDao = database.clusterServerLinkDao()
    private val personClusterDao = database.personClusterDao()

    @Volatile
    private var lastOwnedEnqueueAtMs: Long = 0L

    /**
     * Enqueues every eligible family album in [PersonTagOutbox], then drains the outbox.
     */
    suspend fun reconcileOwnedFamilyAlbums(clusterLinkScopeId: String, token: String) {
        // Without a scope or token the outbox could not drain, so the method returns before doing
        // any album listing over the network.
        if (clusterLinkScopeId.isBlank() || token.isBlank()) return
        val owned = ownedFamilyAlbumIdsAcceptingPersonTagPublish()
        if (owned.isEmpty()) return
        // The outbox is resolved lazily on first use. Enqueueing happens before the drain so that
        // the drain sees the albums just added.
        val box = outbox.get()
        box.enqueue(owned, clusterLinkScopeId)
        box.drain(clusterLinkScopeId, token)
    }

    /**
     * Lightweight variant for add/remove: enqueue only (no synchronous drain) so callers stay
     * fast. Repeated calls within [PERSON_TAG_REPEAT_ENQUEUE_MS] are ignored.
     */
    suspend fun enqueueOwnedFamilyAlbumsAfterLocalMutation(clusterLinkScopeId: String) {
        if (clusterLinkScopeId.isBlank()) return
        val now = System.currentTimeMillis()
        // Example: an accepted call at 10_000 ms makes a call at 13_000 ms return (difference
        // 3_000 < 5_000), while a call at 15_000 ms passes.
        if (now - lastOwnedEnqueueAtMs < PERSON_TAG_REPEAT_ENQUEUE_MS) {
            return
        }
        // The timestamp is set before the albums are listed, so a call that finds no eligible
        // album still suppresses calls for the next window.
        lastOwnedEnqueueAtMs = now
        val owned = ownedFamilyAlbumIdsAcceptingPersonTagPublish()
        if (owned.isEmpty()) {
            return
        }
        outbox.get().enqueue(owned, clusterLinkScopeId)
    }

    /**
     * Lightweight outbox enqueue for a single family album id (no synchronous network),
     * when its visibility accepts client person-tag publishes.
     */
    suspend fun enqueueOwnedAlbumIfEligible(albumId: String, clusterLinkScopeId: String) {
        if (albumId.isBlank() || clusterLinkScopeId.isBlank()) return
        val snap = detailSnapshotStore.load(albumId)
        // The membership store's visibility wins, and the cached snapshot is the fallback. If
        // neither knows the album, nothing is enqueued.
        val vis = membershipStore.albumVisibility(albumId) ?: snap?.visibility ?: return
        // A missing snapshot counts as not shared with family.
        val shared = snap?.sharedWithFamily ?: false
        if (!AlbumPoliciesDefaults.Visibility.acceptsClientPersonTagPublish(vis, shared)) return
        outbox.get().enqueue(albumId, clusterLinkScopeId)
    }

    /**
     * Tag payload for items added to an album, or null when this album should not publish tags.
     * Does **not** check “owned vs editor”; only the album visibility is checked.
     */
    suspend fun tagsForAlbumAdd(
        albumId: String,
        clusterLinkScopeId: String,
        localIds: List<String>,
        fingerprintIds: List<String>,
    ): List<PublishPersonTagItemDto>? {
        if (albumId.isBlank() || clusterLinkScopeId.isBlank()) return null
        // The two lists are parallel: localIds[i] pairs with fingerprintIds[i]. Lists of different
        // lengths, or empty lists, yield null.
        if (localIds.size != fingerprintIds.size || localIds.isEmpty()) return null
        val snap = detailSnapshotStore.load(albumId)
        val vis = membershipStore.albumVisibility(albumId) ?: snap?.visibility ?: return null
        val shared = snap?.sharedWithFamily ?: false
        if (!AlbumPoliciesDefaults.Visibility.acceptsClientPersonTagPublish(vis, shared)) return null
        return collectMappedTags(clusterLinkScopeId, localIds, fingerprintIds)
    }

    /**
     * Shippable tags for a freshly created album; null when there is nothing to upload
     * (no shared clusters, no server person mapping or no fingerprints).
     */
    suspend fun tagsForNewAlbum(
        clusterLinkScopeId: String,
        localIds: List<String>,
        fingerprintIds: List<String>,
    ): List<PublishPersonTagItemDto>? {
        if (clusterLinkScopeId.isBlank()) return null
        if (localIds.size != fingerprintIds.size || localIds.isEmpty()) return null
        return collectMappedTags(clusterLinkScopeId, localIds, fingerprintIds)
    }

    /**
     * Same graph as [reconcile]: local fingerprint → people, limited to shared clusters.
     */
    private suspend fun collectMappedTags(
        clusterLinkScopeId: String,
        localIds: List<String>,
        fingerprintIds: List<String>,
    ): List<PublishPersonTagItemDto>? {
        val sharedClusterIds = expandSharedClusterIds(clusterLinkScopeId)
        if (sharedClusterIds.isEmpty()) return null
        // Maps cluster id to server person id from this scope's links, then widens the map by
        // display name. If two link rows share a cluster id, associate keeps the later one.
        val serverPersonIdByCluster = linkDao.getAllForFamily(clusterLinkScopeId)
            .associate { it.clusterId to it.serverPersonId }
            .let { raw -> expandClusterToServer(clusterLinkScopeId, raw) }

        // Local ids that are not numeric cannot be used as media ids and are dropped. If none is
        // numeric there is nothing to look up.
        val mediaIds = localIds.mapNotNull { it.toLongOrNull() }
        if (mediaIds.isEmpty()) return null
        // Turns the face-cluster edges into a map from media id to the list of cluster ids found
        // in that media.
        val edgesByMedia = faceDao.clusterMediaLinksForMediaIdsSafe(mediaIds)
            .groupBy({ it.mediaId }, { it.clusterId })

        val out = mutableListOf<PublishPersonTagItemDto>()
        localIds.zip(fingerprintIds).forEach { (localId, fp) ->
            if (fp.isBlank()) return@forEach
            val mediaId = localId.toLongOrNull() ?: return@forEach
            val clusters = edgesByMedia[mediaId].orEmpty()
            // A cluster counts only if it is in the shared set and has a server person id. For
            // example, shared clusters c1 and c2 that both map to p7 through name expansion give
            // [p7] after distinct.
            val personIds = clusters
                .mapNotNull { cid -> if (cid in sharedClusterIds) serverPersonIdByCluster[cid] else null }
                .distinct()
            // Items with no people are left out here, whereas reconcile still sends them with an
            // empty list.
            if (personIds.isNotEmpty()) {
                out.add(PublishPersonTagItemDto(fingerprintId = fp, personIds = personIds))
            }
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /**
     * Outcomes: Noop for a blank album id, or when the album has neither member ids nor own-upload
     * fingerprints. Retry when offline, when the token is blank, when no fingerprint can be found
     * for present members, when there are no items, or when the publish throws. Published
     * otherwise. Unlike collectMappedTags, this sends every known non-video fingerprint, even one
     * with no people.
     */
    suspend fun reconcile(
        albumId: String,
        clusterLinkScopeId: String,
        token: String,
    ): PersonTagReconcileOutcome {
        if (albumId.isBlank()) return PersonTagReconcileOutcome.Noop
        if (!networkMonitor.currentIsOnline() || token.isBlank()) {
            return PersonTagReconcileOutcome.Retry
        }
        val sharedClusterIds = expandSharedClusterIds(clusterLinkScopeId)
        // With a blank scope there is no person mapping, so every item is shipped with an empty
        // personIds list.
        val serverPersonIdByCluster = if (clusterLinkScopeId.isBlank()) {
            emptyMap()
        } else {
            linkDao.getAllForFamily(clusterLinkScopeId)
                .associate { it.clusterId to it.serverPersonId }
                .let { raw -> expandClusterToServer(clusterLinkScopeId, raw) }
        }

        val membershipIds = membershipStore.visibleLocalIds(albumId)
        val albumSnap = detailSnapshotStore.load(albumId)
        val ownListed = mutableMapOf<String, String>()
        // Own uploads from the cached snapshot, as local id to fingerprint. Blank fingerprints are
        // ignored.
        albumSnap?.ownUploadFingerprints?.forEach { (id, fp) ->
            if (fp.isNotBlank()) ownListed[id] = fp
        }
        if (membershipIds.isEmpty() && ownListed.isEmpty()) return PersonTagReconcileOutcome.Noop

        // Joins the member ids with the numeric own-upload keys; a key present in both appears
        // once. Non-numeric own-upload keys are left out here but are handled through missingFp
        // below.
        val memberLocalIds = membershipIds + ownListed.keys.filter { it.toLongOrNull() != null }
        val mediaIds = memberLocalIds.mapNotNull { it.toLongOrNull() }
        val fingerprintByMediaId = buildFingerprintByMediaId(
            albumId,
            mediaIds,
            memberLocalIds,
        ).toMutableMap()
        // A snapshot fingerprint only fills a gap. Values found from the membership store or the
        // asset index are kept.
        for ((localId, fp) in ownListed) {
            val mid = localId.toLongOrNull() ?: continue
            fingerprintByMediaId.putIfAbsent(mid, fp)
        }
        // Own fingerprints not yet attached to any media id are looked up by fingerprint. The
        // projection's server fingerprint id is then recorded under its media id, unless that
        // media id already has one.
        val missingFp = ownListed.values.filter { fp ->
            fingerprintByMediaId.values.none { it == fp }
        }
        if (missingFp.isNotEmpty()) {
            assetDaoLocal.getGridProjectionByFingerprintIdsSafe(missingFp).forEach { proj ->
                val sfid = proj.serverFingerprintId
                if (!sfid.isNullOrBlank()) {
                    fingerprintByMediaId.putIfAbsent(proj.mediaId, sfid)
                }
            }
        }
        // This is reached only when members exist, because the empty case already returned Noop.
        // It means members are known but none of them has a fingerprint yet.
        if (fingerprintByMediaId.isEmpty() && ownListed.isEmpty()) {
            return PersonTagReconcileOutcome.Retry
        }

        // Skip videos.
        val sharedMedia = fingerprintByMediaId.keys.toList()
        // A media item is treated as a video when its contentKindRaw equals "video", ignoring
        // case.
        val videoMediaIds = if (sharedMedia.isEmpty()) {
            emptySet()
        } else {
            assetDaoLocal.getGridProjectionByMediaIdsSafe(sharedMedia)
                .filter { it.contentKindRaw.equals("video", ignoreCase = true) }
                .map { it.mediaId }
                .toSet()
        }
        val nonVideoMediaIds = sharedMedia.filter { it !in videoMediaIds }

        val edgesByMedia = faceDao.clusterMediaLinksForMediaIdsSafe(nonVideoMediaIds)
            .groupBy({ it.mediaId }, { it.clusterId })

        val items = mutableListOf<PublishPersonTagItemDto>()
        val fingerprints = mutableSetOf<String>()
        for ((mediaId, fp) in fingerprintByMediaId) {
            if (mediaId in videoMediaIds) continue
            // The set ensures each fingerprint is sent once. When two media ids share a
            // fingerprint, only the first in the map's iteration order produces an item.
            if (fp.isBlank() || !fingerprints.add(fp)) continue
            val clusters = edgesByMedia[mediaId].orEmpty()
            val personIds = clusters
                .mapNotNull { cid ->
                    if (cid in sharedClusterIds) serverPersonIdByCluster[cid] else null
                }
                .distinct()
            items.add(
                PublishPersonTagItemDto(
                    fingerprintId = fp,
                    personIds = personIds,
                ),
            )
        }
        // Adds own-upload fingerprints not already emitted, each with no people. A fingerprint
        // skipped above as a video was never added to the set, so if it is also an own upload it
        // is added here.
        for (fp in ownListed.values) {
            if (fp.isBlank()) continue
            if (fingerprints.add(fp)) {
                items.add(PublishPersonTagItemDto(fingerprintId = fp, personIds = emptyList()))
            }
        }
        if (items.isEmpty()) return PersonTagReconcileOutcome.Retry

        // Any exception thrown by the publish call is turned into Retry, so the caller can try
        // again later.
        return try {
            repository.publishAlbumPersonTags(
                albumId,
                items,
            )
            PersonTagReconcileOutcome.Published
        } catch (e: Exception) {
            PersonTagReconcileOutcome.Retry
        }
    }

    /**
     * A LinkedHashSet drops duplicate ids across the three sources and keeps them in first-seen
     * order.
     */
    private suspend fun ownedFamilyAlbumIdsAcceptingPersonTagPublish(): List<String> {
        val out = LinkedHashSet<String>()
        // If either listing fails it counts as empty, so the local sources below still contribute
        // while offline.
        val mine = runCatching { repository.listMyAlbums() }.getOrDefault(emptyList())
        val shared = runCatching { repository.listSharedAlbums() }.getOrDefault(emptyList())
        // When an id appears in both lists, distinctBy keeps the entry from the user's own albums.
        val merged = (mine + shared).distinctBy { it.id }
        // This family-shared flag per id is also consulted for the locally known albums and the
        // rolling album below.
        val sharedById = merged.associate { dto ->
            dto.id to (dto.audienceSummary?.sharedWithFamily == true)
        }
        merged.forEach { dto ->
            val isShared = sharedById[dto.id] == true
            if (!AlbumPoliciesDefaults.Visibility.acceptsClientPersonTagPublish(
                    dto.visibility,
                    isShared,
                )
            ) {
                return@forEach
            }
            // Include albums you own or may contribute to.
            val eligible = dto.isOwnedByMe == true || dto.effectiveCanContribute()
            if (!eligible) return@forEach
            if (dto.id.isNotBlank()) out.add(dto.id)
        }

        // Locally known albums: include when the cached snapshot says creator/editor,
        // or when this user has local members or own uploads there.
        for (albumId in membershipStore.allAlbumIds()) {
            val snap = detailSnapshotStore.load(albumId)
            val vis = membershipStore.albumVisibility(albumId) ?: snap?.visibility ?: continue
            val shared = sharedById[albumId] == true || (snap?.sharedWithFamily ?: false)
            if (!AlbumPoliciesDefaults.Visibility.acceptsClientPersonTagPublish(vis, shared)) continue
            // A local album is eligible when any one of these holds: the snapshot marks the user
            // as creator or contributor, it has visible local members, or it has own-upload
            // fingerprints.
            val eligible = snap?.createdByCurrentUser == true ||
                snap?.canContribute == true ||
                membershipStore.visibleLocalIds(albumId).isNotEmpty() ||
                (snap?.ownUploadFingerprints?.isNotEmpty() ?: false)
            if (!eligible) continue
            out.add(albumId)
        }

        // A blank value means no rolling album is cached. The rolling album needs only acceptable
        // visibility, with no ownership or membership check.
        val rollingCached = rollingAlbumIdStore.cachedRollingAlbumId()
        if (rollingCached.isNotBlank()) {
            val snap = detailSnapshotStore.load(rollingCached)
            val vRoll = membershipStore.albumVisibility(rollingCached) ?: snap?.visibility
            val sharedRoll = sharedById[rollingCached] == true ||
                (snap?.sharedWithFamily ?: false)
            if (vRoll != null &&
                AlbumPoliciesDefaults.Visibility.acceptsClientPersonTagPublish(vRoll, sharedRoll)
            ) {
                out.add(rollingCached)
            }
        }
        return out.toList()
    }

    /**
     * Example: if shared is {c1}, c1 is named "Ana" and visible cluster c9 is named "ana", the
     * result is {c1, c9}. When shared clusters have no effective names, shared is returned
     * unchanged. Otherwise the result is built only from visible clusters, so a shared id missing
     * from getVisible drops out.
     */
    private suspend fun expandSharedClusterIds(scopeId: String): Set<String> {
        val shared = shareStore.sharedClusterIds(scopeId)
        if (shared.isEmpty()) return emptySet()
        val all = personClusterDao.getVisible()
        val sharedNorms = all
            .filter { it.clusterId in shared }
            .mapNotNull { PersonDisplayName.effective(it.displayName)?.lowercase() }
            .toSet()
        if (sharedNorms.isEmpty()) return shared
        return all.filter { row ->
            row.clusterId in shared ||
                PersonDisplayName.effective(row.displayName)?.lowercase() in sharedNorms
        }.map { it.clusterId }.toSet()
    }

    /**
     * Fill server person ids for clusters whose display name matches a cluster that already
     * has a server link. Only adds mappings when some cluster has a link; names with no
     * mapping are left out.
     */
    private suspend fun expandClusterToServer(
        @Suppress("UNUSED_PARAMETER") scopeId: String,
        clusterToServer: Map<String, String>,
    ): Map<String, String> {
        // Without any links there is nothing to propagate, so the input is returned unchanged.
        if (clusterToServer.isEmpty()) return clusterToServer
        val all = personClusterDao.getVisible()
        val nameToServer = mutableMapOf<String, String>()
        for (row in all) {
            // Only visible clusters that already have a link supply a name. If two linked clusters
            // have the same name, the first visible row's server id wins through putIfAbsent.
            val sid = clusterToServer[row.clusterId] ?: continue
            val nm = PersonDisplayName.effective(row.displayName)?.lowercase() ?: continue
            nameToServer.putIfAbsent(nm, sid)
        }
        if (nameToServer.isEmpty()) return clusterToServer
        val merged = clusterToServer.toMutableMap()
        // Example: if c1 is "Ana" and linked to p7, and c9 is "ana" with no link, merged gains c9
        // → p7. An existing link is never overwritten.
        for (row in all) {
            if (merged[row.clusterId] != null) continue
            val nm = PersonDisplayName.effective(row.displayName)?.lowercase() ?: continue
            nameToServer[nm]?.let { merged[row.clusterId] = it }
        }
        return merged
    }

    /**
     * Fingerprint per media id: first from the album membership store, then from the local
     * asset index for media ids still missing.
     */
    private suspend fun buildFingerprintByMediaId(
        albumId: String,
        mediaIds: List<Long>,
        memberLocalIds: Set<String>,
    ): Map<Long, String> {
        // The membership store's per-album fingerprint goes first. The asset index only fills
        // media ids still missing after that.
        val out = LinkedHashMap<Long, String>()
        for (localId in memberLocalIds) {
            val mediaId = localId.toLongOrNull() ?: continue
            // A null or blank fingerprint from the store leaves the media id missing, so the index
            // lookup below gets a chance to fill it.
            val fp = membershipStore.fingerprintId(albumId, localId)
            if (!fp.isNullOrBlank()) {
                out[mediaId] = fp
            }
        }
        // If mediaIds holds ids that are not in memberLocalIds, they are looked up only in the
        // index.
        val missing = mediaIds.filter { it !in out }
        if (missing.isEmpty()) return out
        assetDaoLocal.getFingerprintIndexByMediaIdsSafe(missing).forEach { index ->
            val sfid = index.serverFingerprintId
            if (!sfid.isNullOrBlank()) {
                out.putIfAbsent(index.mediaId, sfid)
            }
        }
        return out
    }

}

/**
 * The window, in milliseconds, during which enqueueOwnedFamilyAlbumsAfterLocalMutation ignores
 * repeat calls: 5 seconds.
 */
private const val PERSON_TAG_REPEAT_ENQUEUE_MS: Long = 5_000L
