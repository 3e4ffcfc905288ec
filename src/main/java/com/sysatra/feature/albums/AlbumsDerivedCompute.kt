/*
 * Derives per-album display data for the albums list from album records, membership id lists and
 * local asset projections: print counts, folded item counts, cover presentations, share-upload
 * progress and sync-pending counts. Counting and cover selection first fold member ids through
 * GridFoldRepresentatives, so a burst run counts once, as in the grid. The merge, seed and gate
 * functions take maps computed earlier and return adjusted maps. Some of them return the caller's
 * own map when nothing changes.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.GridFoldRepresentatives
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.addsViaContribute
import com.sysatra.core.model.tracksSharedUnseen

internal object AlbumsDerivedCompute {
    /**
     * Returns, per album id, the printed count, the unprinted remainder and whether folding left
     * any local member. Example: 5 folded members with 2 printed, in a shared album whose server
     * photoCount is 8, gives an effective total of 8, so the values are 2, 6 and true.
     */
    fun printCounts(
        albums: List<AlbumDto>,
        memberIdsByAlbumId: Map<String, List<String>>,
        printedMediaIds: Set<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>
    ): Map<String, AlbumPrintCounts> =
        buildMap(albums.size) {
            for (album in albums) {
                val memberIds = memberIdsByAlbumId[album.id].orEmpty()
                val entry = if (memberIds.isEmpty()) {
                    // Without membership rows, fall back to the counts the server reports.
                    album.id to AlbumPrintCounts.fromRemote(album)
                } else {
                    // Member ids that don't parse as Long are dropped. Burst runs collapse to one
                    // item.
                    val representatives = GridFoldRepresentatives.fold(
                        orderedMediaIds = memberIds.mapNotNull { it.toLongOrNull() },
                        assetsById = assetsById,
                    )
                    val totalLocal = representatives.size
                    // Only folded representatives are tested, so a printed burst member that is
                    // not its run's representative is not counted.
                    val printed = representatives.count { it in printedMediaIds }
                    val remotePhotoCount = album.photoCount
                    // Shared albums use the larger of server and local counts, except owned
                    // rolling albums that already have local members.
                    val effectiveTotal = if (album.tracksSharedUnseen() &&
                        !(album.type == "rolling" && album.isOwnedByMe == true && totalLocal > 0)
                    ) {
                        maxOf(remotePhotoCount, totalLocal)
                    } else {
                        totalLocal
                    }
                    // coerceAtLeast(0) keeps the remainder from going negative when printed
                    // exceeds the total.
                    album.id to AlbumPrintCounts(
                        printed,
                        (effectiveTotal - printed).coerceAtLeast(0),
                        totalLocal > 0
                    )
                }
                put(entry.first, entry.second)
            }
        }

    /**
     * Returns a folded item count per album, using the same shared and rolling rule as
     * printCounts. An album with no membership rows gets the server photoCount if it tracks shared
     * unseen items and 0 otherwise; e.g. a shared album with no rows and photoCount 12 maps to 12.
     */
    fun groupCounts(
        albums: List<AlbumDto>,
        memberIdsByAlbumId: Map<String, List<String>>,
        assetsById: Map<Long, LocalAssetGridProjection>
    ): Map<String, Int> =
        buildMap(albums.size) {
            for (album in albums) {
                val memberIds = memberIdsByAlbumId[album.id].orEmpty()
                val entry = if (memberIds.isNotEmpty()) {
                    // Ids that don't parse as Long are dropped before folding. A non-empty list
                    // with only unparsable ids therefore yields 0 here rather than taking the
                    // no-rows branch.
                    val localCount = GridFoldRepresentatives.fold(
                        orderedMediaIds = memberIds.mapNotNull { it.toLongOrNull() },
                        assetsById = assetsById,
                    ).size
                    val total = if (album.tracksSharedUnseen() &&
                        !(album.type == "rolling" && album.isOwnedByMe == true && localCount > 0)
                    ) {
                        maxOf(album.photoCount, localCount)
                    } else {
                        localCount
                    }
                    album.id to total
                } else if (album.tracksSharedUnseen()) {
                    album.id to album.photoCount
                } else {
                    album.id to 0
                }
                put(entry.first, entry.second)
            }
        }

    /**
     * With replaceAll the result holds only the computed albums; otherwise existing entries absent
     * from computed are kept. An album in detailAuthoritativeAlbumIds keeps its existing count
     * when it has one, so an existing 7 beats a computed 4. With no existing entry, the computed
     * value is used.
     */
    fun mergeMembershipGroupCounts(
        computed: Map<String, Int>,
        existing: Map<String, Int>,
        detailAuthoritativeAlbumIds: Set<String>,
        replaceAll: Boolean
    ): Map<String, Int> {
        val merged = if (replaceAll) mutableMapOf<String, Int>() else existing.toMutableMap()
        computed.forEach { (albumId, computedCount) ->
            val existingCount = existing[albumId]
            merged[albumId] =
                if (albumId in detailAuthoritativeAlbumIds && existingCount != null) {
                    // Detail-authoritative albums keep their existing count.
                    existingCount
                } else {
                    computedCount
                }
        }
        return merged
    }

    /**
     * For albums that add via contribute, raises each count to at least the server photoCount and
     * never lowers it. Current 3 with photoCount 5 gives 5, and current 9 stays 9. A missing entry
     * with photoCount 0 is written as 0 and counts as a change.
     */
    fun mergeInvitedContributorGroupCounts(
        current: Map<String, Int>,
        albums: List<AlbumDto>
    ): Map<String, Int> {
        var changed = false
        val merged = current.toMutableMap()
        albums.forEach { album ->
            if (!album.addsViaContribute()) return@forEach
            val seeded = maxOf(merged[album.id] ?: 0, album.photoCount)
            if (merged[album.id] != seeded) {
                merged[album.id] = seeded
                changed = true
            }
        }
        // Returns the caller's own map when no entry changed.
        return if (changed) merged else current
    }

    /**
     * Albums that use server-fingerprint cover authority are resolved from the fingerprint index
     * alone. For all other albums, candidate URIs are gathered, only the first is kept, and it is
     * handed to resolvePresentation.
     */
    fun coverPresentations(
        albums: List<AlbumDto>,
        memberIdsByAlbumId: Map<String, List<String>>,
        assetsById: Map<Long, LocalAssetGridProjection>,
        coverLocalAssetIdByAlbumId: Map<String, String> = emptyMap()
    ): Map<String, AlbumCoverPresentation> {
        // Indexes local assets by non-blank server fingerprint; if two assets share a fingerprint,
        // toMap keeps the later one.
        val assetsByServerFingerprint = assetsById.values
            .mapNotNull { asset ->
                asset.serverFingerprintId?.takeIf(String::isNotBlank)?.let { it to asset }
            }
            .toMap()
        return buildMap(albums.size) {
            for (album in albums) {
                val entry = when {
                    AlbumCoverAuthority.usesServerFingerprintCoverAuthority(album) -> {
                        album.id to AlbumCoverAuthority.presentationForServerFingerprintAuthority(
                            album = album,
                            libraryPhotoUriByServerFingerprint = assetsByServerFingerprint
                        )
                    }
                    else -> {
                        val isRollingPresentation = album.type == "rolling"
                        // Fold the members the way the grid does, so a burst run yields one
                        // representative when choosing the cover.
                        val assetIds = GridFoldRepresentatives.fold(
                            orderedMediaIds = memberIdsByAlbumId[album.id].orEmpty().mapNotNull { it.toLongOrNull() },
                            assetsById = assetsById
                        )
                        val fallbackCoverUris = assetIds.mapNotNull { id ->
                            assetsById[id]?.uri?.takeIf(String::isNotBlank)
                        }.distinct()
                        // A pinned id is looked up first as a Long key. If that gives no URI, the
                        // id is matched against each asset's mediaId as a string. Rolling albums
                        // ignore any pinned cover.
                        val pinnedLocalCoverUri = coverLocalAssetIdByAlbumId[album.id]
                            ?.takeIf(String::isNotBlank)
                            ?.let { pinnedId ->
                                pinnedId.toLongOrNull()?.let { assetsById[it]?.uri }
                                    ?: assetsById.values
                                        .firstOrNull { it.mediaId.toString() == pinnedId }
                                        ?.uri
                            }
                            ?.takeIf(String::isNotBlank)
                            ?.takeUnless { isRollingPresentation }
                        // Rolling albums also ignore the server cover fingerprint, so outside the
                        // following path their candidates come only from folded members.
                        val serverCoverFingerprintId = album.cover?.fingerprintId
                            ?.takeIf(String::isNotBlank)
                            ?.takeUnless { isRollingPresentation }
                        val representativeCoverUri = serverCoverFingerprintId
                            ?.let { assetsByServerFingerprint[it]?.uri }
                            ?.takeIf(String::isNotBlank)
                        val follows = AlbumCoverAuthority.followsServerCoverFingerprint(album)
                        // An album that follows the server cover fingerprint gets only the local
                        // copy matching that fingerprint as a candidate, or none. Otherwise the
                        // order is the pinned URI, then the server-matched URI, then folded member
                        // URIs, skipping repeats of the first two.
                        val candidates = if (follows) {
                            listOfNotNull(representativeCoverUri)
                        } else {
                            buildList {
                                pinnedLocalCoverUri?.let(::add)
                                representativeCoverUri
                                    ?.takeIf { it != pinnedLocalCoverUri }
                                    ?.let(::add)
                                fallbackCoverUris.forEach { uri ->
                                    if (uri != pinnedLocalCoverUri && uri != representativeCoverUri) {
                                        add(uri)
                                    }
                                }
                            }
                        }
                        // Only the first candidate is passed on, so a pinned URI wins over every
                        // member URI.
                        album.id to AlbumCoverAuthority.resolvePresentation(
                            album = album,
                            candidateUris = candidates.take(1),
                            libraryPhotoUriByServerFingerprint = assetsByServerFingerprint
                        )
                    }
                }
                put(entry.first, entry.second)
            }
        }
    }

    /**
     * Sets syncPendingCount to the folded pending value for each album, starting from a default
     * AlbumLifecycleCounts() when the album has none. An entry is written only when the count
     * differs. An absent album whose pending value equals the default's count therefore gets no
     * entry.
     */
    fun mergeFoldedSyncPending(
        lifecycleCounts: Map<String, AlbumLifecycleCounts>,
        foldedPendingByAlbumId: Map<String, Int>
    ): Map<String, AlbumLifecycleCounts> {
        if (foldedPendingByAlbumId.isEmpty()) return lifecycleCounts
        val merged = lifecycleCounts.toMutableMap()
        foldedPendingByAlbumId.forEach { (albumId, pending) ->
            val current = merged[albumId] ?: AlbumLifecycleCounts()
            if (current.syncPendingCount != pending) {
                merged[albumId] = current.copy(syncPendingCount = pending)
            }
        }
        return merged
    }

    /**
     * Returns one cover per listed album and drops covers for albums not in the list. Preference
     * order is a concrete incoming cover, then any incoming cover when photoCount is 0 or less,
     * then a concrete existing cover. After those come a non-concrete incoming cover, any existing
     * cover, and finally Placeholder. The second rule lets an album with no photos replace an old
     * concrete cover.
     */
    fun mergeListCovers(
        existing: Map<String, AlbumCoverPresentation>,
        incoming: Map<String, AlbumCoverPresentation>,
        albums: List<AlbumDto>
    ): Map<String, AlbumCoverPresentation> {
        if (albums.isEmpty()) return emptyMap()
        return buildMap(albums.size) {
            albums.forEach { album ->
                val incomingCover = incoming[album.id]
                val existingCover = existing[album.id]
                val resolved =
                    when {
                        incomingCover?.isConcrete == true -> incomingCover
                        incomingCover != null && album.photoCount <= 0 -> incomingCover
                        existingCover?.isConcrete == true -> existingCover
                        incomingCover != null -> incomingCover
                        else ->
                            existingCover
                                ?: AlbumCoverPresentation.Placeholder
                    }
                put(album.id, resolved)
            }
        }
    }

    /**
     * Zeroes syncPendingCount for listed albums that don't track shared unseen items. Shared
     * albums, and ids not in the album list, are left as they are.
     */
    fun gateSyncPendingToSharedAlbums(
        lifecycleCounts: Map<String, AlbumLifecycleCounts>,
        albums: List<AlbumDto>
    ): Map<String, AlbumLifecycleCounts> {
        if (lifecycleCounts.isEmpty() || albums.isEmpty()) return lifecycleCounts
        val merged = lifecycleCounts.toMutableMap()
        albums.forEach { album ->
            if (album.tracksSharedUnseen()) return@forEach
            val current = merged[album.id] ?: return@forEach
            if (current.syncPendingCount == 0) return@forEach
            merged[album.id] = current.copy(syncPendingCount = 0)
        }
        return merged
    }

    /**
     * Reports progress only for albums that track shared unseen items. Contributor albums take the
     * callback's progress and are skipped when it returns null. Other albums need a non-blank
     * currentUserId and at least one non-video member. Example: 10 members including 2 videos give
     * 8 eligible; if the callback reports 6 of them synced, fromSyncCounts gets 6 and 8.
     */
    fun shareUploadProgressByAlbum(
        albums: List<AlbumDto>,
        memberIdsByAlbumId: Map<String, List<String>>,
        currentUserId: String?,
        contributorProgressFor: (remoteAlbumId: String) -> AlbumShareUploadProgress?,
        syncedLocalIdsFor: (remoteAlbumId: String, localIds: Collection<String>) -> Set<String>,
        videoLocalIds: Set<String> = emptySet()
    ): Map<String, AlbumShareUploadProgress> {
        val sharedAlbums = albums.filter { it.tracksSharedUnseen() }
        if (sharedAlbums.isEmpty()) return emptyMap()
        return buildMap {
            sharedAlbums.forEach { album ->
                when {
                    album.addsViaContribute() ->
                        contributorProgressFor(album.id)?.let { progress ->
                            put(album.id, progress)
                        }
                    !currentUserId.isNullOrBlank() -> {
                        // Photos only: videos are left out of the progress.
                        val assetIds = memberIdsByAlbumId[album.id].orEmpty().filterNot(videoLocalIds::contains)
                        if (assetIds.isNotEmpty()) {
                            // Videos are filtered out of the callback's result as well, and the
                            // set collapses duplicate ids before counting.
                            val synced = syncedLocalIdsFor(album.id, assetIds)
                                .filterNot(videoLocalIds::contains)
                                .toSet()
                            put(
                                album.id,
                                AlbumShareUploadProgress.fromSyncCounts(
                                    synced = synced.size,
                                    eligible = assetIds.size
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills in persisted counts only for albums missing from liveCounts, so a live value is never
     * replaced. Contributor albums are skipped, and liveCounts itself is returned when nothing was
     * added.
     */
    fun seedPersistedFoldedCounts(
        liveCounts: Map<String, Int>,
        persisted: Map<String, Int>,
        albums: List<AlbumDto>
    ): Map<String, Int> {
        if (persisted.isEmpty() || albums.isEmpty()) return liveCounts
        var changed = false
        val merged = liveCounts.toMutableMap()
        albums.forEach { album ->
            if (album.addsViaContribute()) return@forEach
            // Shared albums with a server photo count are not seeded from persisted counts.
            if (album.tracksSharedUnseen() && album.photoCount > 0) return@forEach
            if (album.id in merged) return@forEach
            val cached = persisted[album.id] ?: return@forEach
            merged[album.id] = cached
            changed = true
        }
        return if (changed) merged else liveCounts
    }
}
