/*
 * Builds the candidate list for an album photo picker from local asset projections and drops
 * anything the album already holds. buildPickerItems first runs foldByContentIdentity, which
 * collapses exact-duplicate groups and then folds shared server fingerprints and burst groups to
 * one cover each, keeping input order. It then tests every cover against the album by local id,
 * fingerprint or any sibling in its group. includeMediaNotYetIndexed can add unindexed library
 * items beforehand, and expandBurstSceneUnits turns picked burst covers back into all members
 * afterwards. Burst handling runs only while SceneGroupingFeature.isEnabled() is true; duplicate
 * handling always runs.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.common.MotionPhotoHints

/**
 * Album “add photos” picker: build a distinct local photo set for selection.
 */
object AlbumPhotoPickerPool {
    /**
     * A duplicate or burst id shared by a single asset is treated as no group at all: it neither
     * folds, counts, blocks nor expands.
     */
    private const val MIN_FOLDED_GROUP_SIZE = 2

    /**
     * Append library items whose media ids are not yet in [indexed] (skipping blank URIs),
     * then sort everything newest first.
     */
    fun includeMediaNotYetIndexed(
        indexed: List<LocalAssetGridProjection>,
        media: List<MediaPhotoItem>,
    ): List<LocalAssetGridProjection> {
        // With no media the input list comes back as is, in its original order.
        if (media.isEmpty()) return indexed
        val knownMediaIds = indexed.mapTo(HashSet()) { it.mediaId }
        val gaps =
            media.mapNotNull { item ->
                if (item.id in knownMediaIds) return@mapNotNull null
                // Blank URIs are skipped via the non-local return inside ifBlank, so such items
                // are never added.
                val uri = item.uri.ifBlank { return@mapNotNull null }
                LocalAssetGridProjection(
                    mediaId = item.id,
                    uri = uri,
                    dateTakenMillis = item.dateTakenMillis,
                    contentKindRaw = if (item.isVideo) "video" else null,
                    isLivePhoto = item.isLivePhoto && !item.isVideo,
                    durationMs = if (item.isVideo) item.durationMs else 0L,
                )
            }
        // Without gaps the indexed order is returned untouched, so sorting happens only when
        // something was appended.
        if (gaps.isEmpty()) return indexed
        // sortedByDescending is stable, so on equal timestamps indexed rows stay ahead of appended
        // ones.
        return (indexed + gaps).sortedByDescending { it.dateTakenMillis }
    }

    /**
     * Folds the projections, removes covers already in the album, and maps each survivor to a
     * PickerItem. Existing local ids are matched against mediaId.toString().
     */
    fun buildPickerItems(
        projections: List<LocalAssetGridProjection>,
        existingLocalIds: Set<String>,
        existingFingerprintIds: Set<String> = emptySet(),
    ): List<PickerItem> {
        if (projections.isEmpty()) return emptyList()

        // If a mediaId repeats, associateBy keeps the last projection, and that one is what the
        // fold and the item see.
        val byMediaId = projections.associateBy { it.mediaId }
        // An empty map turns every later burst lookup into a no-op.
        val burstGroups =
            if (SceneGroupingFeature.isEnabled()) {
                projections
                    .filter { !it.burstGroupId.isNullOrBlank() }
                    .groupBy { it.burstGroupId!! }
            } else {
                emptyMap()
            }
        val duplicateGroups =
            projections
                .filter { !it.duplicateGroupId.isNullOrBlank() }
                .groupBy { it.duplicateGroupId!! }
        // The default excludeHidden drops assets that have userHiddenAtMillis set, and the
        // surviving ids keep the projection order.
        val orderedDistinctIds =
            foldByContentIdentity(
                orderedMediaIds = projections.map { it.mediaId },
                assetsById = byMediaId,
            )
        val distinctProjections = orderedDistinctIds.mapNotNull { byMediaId[it] }
        return distinctProjections
            .mapNotNull { entity ->
                val localId = entity.mediaId.toString()
                // Group membership uses the full groups, not just covers. For example, if one of
                // three duplicates has id "42" in existingLocalIds, the group's cover is omitted.
                if (
                    isAlreadyInAlbum(
                        localId = localId,
                        fingerprintId = entity.serverFingerprintId,
                        burstGroupId = entity.burstGroupId,
                        burstMembersByGroup = burstGroups,
                        existingLocalIds = existingLocalIds,
                        existingFingerprintIds = existingFingerprintIds,
                        duplicateGroupId = entity.duplicateGroupId,
                        dupMembersByGroup = duplicateGroups,
                    )
                ) {
                    return@mapNotNull null
                }
                // A blank fingerprint counts as none, which also marks the item unconfirmed.
                val fingerprintId = entity.serverFingerprintId?.takeIf { it.isNotBlank() }
                val burstCount =
                    if (SceneGroupingFeature.isEnabled()) {
                        // The count covers the whole burst in projections. A group of 4 gives 4,
                        // and a lone member gives null.
                        entity.burstGroupId?.let { burstGroups[it]?.size?.takeIf { n -> n >= MIN_FOLDED_GROUP_SIZE } }
                    } else {
                        null
                    }
                val duplicateCount =
                    entity.duplicateGroupId?.let { duplicateGroups[it]?.size?.takeIf { n -> n >= MIN_FOLDED_GROUP_SIZE } }
                // Live status needs a non-video item plus either the stored flag or a motion-photo
                // hint in the URI.
                val isVideo = AlbumLocalVideoPolicy.isVideoContentKind(entity.contentKindRaw)
                PickerItem(
                    localAssetId = localId,
                    fingerprintId = fingerprintId,
                    uri = entity.uri,
                    isUnconfirmed = fingerprintId == null,
                    burstCount = burstCount,
                    duplicateCount = duplicateCount,
                    isVideo = isVideo,
                    isLivePhoto =
                        !isVideo &&
                            (
                                entity.isLivePhoto ||
                                    MotionPhotoHints.fromUriOrDisplayName(entity.uri)
                            ),
                    durationMs = entity.durationMs,
                )
            }
    }

    /**
     * Same fold as [buildPickerItems], returning media ids in their original order. Ids of hidden
     * assets are dropped when [excludeHidden] is set.
     */
    fun foldByContentIdentity(
        orderedMediaIds: List<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>,
        excludeHidden: Boolean = true,
    ): List<Long> {
        // Ids missing from assetsById are dropped here, whatever excludeHidden is.
        val visibleIds =
            orderedMediaIds.filter { id ->
                val a = assetsById[id] ?: return@filter false
                !excludeHidden || a.userHiddenAtMillis == null
            }
        if (visibleIds.isEmpty()) return emptyList()
        return foldContentIdentityAndBurst(
            sourceIds = collapseExactDuplicateGroups(visibleIds, assetsById),
            assetsById = assetsById,
        )
    }

    /** Collapse `duplicate_group_id` members to one cover before server fingerprint / burst fold. */
    private fun collapseExactDuplicateGroups(
        sourceIds: List<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): List<Long> {
        // Sizes are taken from all of assetsById, not just sourceIds. Covers are chosen only among
        // ids in sourceIds, so an id that was filtered out earlier never becomes a cover.
        val sourceIdSet = sourceIds.toHashSet()
        // Groups are built from every asset in the map, so sizes include members that were
        // filtered out of sourceIds.
        val dupGroups =
            assetsById.values
                .filter { !it.duplicateGroupId.isNullOrBlank() }
                .groupBy { it.duplicateGroupId!! }
        val dupSizes = dupGroups.mapValues { it.value.size }
        val representativeByGroup =
            buildMap {
                for ((groupId, members) in dupGroups) {
                    if ((dupSizes[groupId] ?: 0) < MIN_FOLDED_GROUP_SIZE) continue
                    val candidates = members.filter { it.mediaId in sourceIdSet }
                    // A flagged representative wins. Otherwise the candidate with the smallest id
                    // wins, compared as strings, so between 99 and 100 the cover is 100.
                    val cover =
                        candidates.firstOrNull { it.duplicateRepresentative }
                            ?: candidates.minByOrNull { localAssetIdOf(it.mediaId) }
                    // When no member survived into sourceIds the group gets no cover, and all of
                    // its members are skipped below.
                    if (cover != null) put(groupId, cover.mediaId)
                }
            }
        val emitted = LinkedHashSet<String>()
        val out = mutableListOf<Long>()
        // Each cover takes the slot of the group's first member in sourceIds. For [5, 7, 9] with 7
        // and 9 grouped and 9 as cover, the result is [5, 9].
        for (id in sourceIds) {
            val entity = assetsById[id] ?: continue
            val groupId = entity.duplicateGroupId?.takeIf { it.isNotBlank() }
            val size = groupId?.let { dupSizes[it] } ?: 0
            if (groupId == null || size < MIN_FOLDED_GROUP_SIZE) {
                out.add(id)
                continue
            }
            val coverId = representativeByGroup[groupId] ?: continue
            if (emitted.add(groupId)) {
                out.add(coverId)
            }
        }
        return out
    }

    private fun foldContentIdentityAndBurst(
        sourceIds: List<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): List<Long> {
        // Only sizes are needed here. An empty map makes every burst look ungrouped.
        val burstGroups =
            if (SceneGroupingFeature.isEnabled()) {
                assetsById.values
                    .filter { !it.burstGroupId.isNullOrBlank() }
                    .groupBy { it.burstGroupId!! }
                    .mapValues { it.value.size }
            } else {
                emptyMap()
            }
        // Each fingerprint maps to its smallest id among sourceIds, again by string comparison.
        val canonicalByFingerprint =
            buildMap {
                for (id in sourceIds) {
                    val entity = assetsById[id] ?: continue
                    val fingerprint = entity.serverFingerprintId?.takeIf { it.isNotBlank() } ?: continue
                    val existing = get(fingerprint)
                    if (existing == null || localAssetIdOf(id) < localAssetIdOf(existing)) {
                        put(fingerprint, id)
                    }
                }
            }
        val emittedFingerprints = LinkedHashSet<String>()
        val emittedBurstGroups = LinkedHashSet<String>()
        val result = mutableListOf<Long>()
        for (id in sourceIds) {
            val entity = assetsById[id] ?: continue
            val fingerprint = entity.serverFingerprintId?.takeIf { it.isNotBlank() }
            val chosenId =
                if (fingerprint != null) {
                    // Only the first occurrence of a fingerprint yields output, and it is replaced
                    // by the canonical id at that position.
                    if (!emittedFingerprints.add(fingerprint)) continue
                    canonicalByFingerprint[fingerprint] ?: id
                } else {
                    id
                }
            if (SceneGroupingFeature.isEnabled()) {
                // Burst rules are applied to the canonical asset, not to the one that happened to
                // come first.
                val canonical = assetsById[chosenId] ?: entity
                val burstGroupId = canonical.burstGroupId?.takeIf { it.isNotBlank() }
                val burstSize = burstGroupId?.let { burstGroups[it] } ?: 0
                if (burstGroupId != null && burstSize >= MIN_FOLDED_GROUP_SIZE) {
                    // In a burst of two or more, only the asset flagged as representative passes,
                    // and only once. A burst with no flagged member disappears entirely.
                    if (!canonical.burstRepresentative) continue
                    if (!emittedBurstGroups.add(burstGroupId)) continue
                }
            }
            result.add(chosenId)
        }
        return result
    }

    /**
     * Ids are compared in this string form both here and against the existing album ids.
     */
    private fun localAssetIdOf(mediaId: Long): String = mediaId.toString()

    /**
     * When [SceneGroupingFeature.isEnabled], expand picked cover ids to every burst member via
     * `burst_group_id`. Otherwise returns [selectedLocalIds] unchanged.
     */
    fun expandBurstSceneUnits(
        selectedLocalIds: List<String>,
        projectionsByLocalId: Map<String, LocalAssetGridProjection>,
        membersByBurstGroupId: Map<String, List<LocalAssetGridProjection>>,
    ): List<String> {
        if (selectedLocalIds.isEmpty()) return emptyList()
        // With scene grouping off the selection is returned as the same list.
        if (!SceneGroupingFeature.isEnabled()) return selectedLocalIds
        // Insertion order keeps each pick followed by its burst members, and repeats collapse.
        val expanded = LinkedHashSet<String>()
        for (localId in selectedLocalIds) {
            expanded.add(localId)
            // Ids with no projection are kept but not expanded.
            val picked = projectionsByLocalId[localId] ?: continue
            val groupId = picked.burstGroupId?.takeIf { it.isNotBlank() } ?: continue
            val members = membersByBurstGroupId[groupId].orEmpty()
            // The group's members are taken from membersByBurstGroupId, so a group below the
            // minimum there is left unexpanded.
            if (members.size < MIN_FOLDED_GROUP_SIZE) continue
            for (member in members) {
                expanded.add(member.mediaId.toString())
            }
        }
        return expanded.toList()
    }

    /**
     * Checks run from cheapest to broadest: the local id, then the fingerprint, then any duplicate
     * sibling, then any burst sibling. The burst check runs only while scene grouping is enabled.
     */
    fun isAlreadyInAlbum(
        localId: String,
        fingerprintId: String?,
        burstGroupId: String?,
        burstMembersByGroup: Map<String, List<LocalAssetGridProjection>>,
        existingLocalIds: Set<String>,
        existingFingerprintIds: Set<String>,
        duplicateGroupId: String? = null,
        dupMembersByGroup: Map<String, List<LocalAssetGridProjection>> = emptyMap(),
    ): Boolean {
        if (localId in existingLocalIds) return true
        // A null or blank fingerprint never matches.
        if (fingerprintId?.takeIf { it.isNotBlank() }?.let { it in existingFingerprintIds } == true) return true
        if (isAnyGroupMemberInAlbum(duplicateGroupId, dupMembersByGroup, existingLocalIds, existingFingerprintIds)) {
            return true
        }
        if (!SceneGroupingFeature.isEnabled()) return false
        return isAnyGroupMemberInAlbum(burstGroupId, burstMembersByGroup, existingLocalIds, existingFingerprintIds)
    }

    private fun isAnyGroupMemberInAlbum(
        groupId: String?,
        membersByGroup: Map<String, List<LocalAssetGridProjection>>,
        existingLocalIds: Set<String>,
        existingFingerprintIds: Set<String>,
    ): Boolean {
        val group = groupId?.takeIf { it.isNotBlank() } ?: return false
        val members = membersByGroup[group].orEmpty()
        // Any member, including the asset being tested, counts by local id or non-blank
        // fingerprint.
        if (members.size < MIN_FOLDED_GROUP_SIZE) return false
        return members.any { member ->
            member.mediaId.toString() in existingLocalIds ||
                member.serverFingerprintId?.takeIf { it.isNotBlank() }?.let { it in existingFingerprintIds } == true
        }
    }

    /**
     * A picker row. isUnconfirmed is true exactly when no non-blank fingerprint exists, and both
     * counts are null unless the group has at least two members.
     */
    data class PickerItem(
        /** MediaStore id as a string. */
        val localAssetId: String,
        val fingerprintId: String?,
        val uri: String,
        val isUnconfirmed: Boolean,
        val burstCount: Int? = null,
        val duplicateCount: Int? = null,
        val isVideo: Boolean = false,
        val isLivePhoto: Boolean = false,
        val durationMs: Long = 0L,
    )
}
