/*
 * Recomputes burst/scene and perceptual-hash duplicate groups for indexed local assets, writes
 * them back and returns the media ids whose grouping changed. An incremental batch first widens
 * its working set through loadClusterScope and expandGroupMembers, while a full reconcile takes
 * every indexed row with a pHash; both paths end in persistGrouped. That method strips
 * content-kind drifters, assigns scene groups when the feature flag is on, then assigns duplicate
 * groups while skipping rejected pairs, upserts the rows and diffs them against the input. During
 * an active turbo scan with place content ready, it brackets the work with a clustering-active
 * flag and posts a similar-photos preview.
 */
package com.sysatra.app.indexing

import android.util.Log
import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.upsertKeepingPlaceNames
import com.sysatra.core.database.withGeohash7Cluster
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.PlaceCoverageStore
import com.sysatra.feature.common.TurboProgressRowKind
import com.sysatra.feature.common.TurboScanPreviewLabel
import com.sysatra.feature.common.TurboScanPreviewPhoto
import com.sysatra.feature.timeline.ContentKindDrifterPurge
import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.SceneClusterGrouper
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Scene/burst + pHash duplicate clustering after library index batches or full reconcile.
 */
@Singleton
open class LibraryIndexClusterCoordinator @Inject constructor(
    private val database: SysaTraDatabase,
    private val duplicateGrouper: LocalDuplicateGrouper,
    private val scanProgressStore: LibraryScanProgressStore? = null,
    private val placeCoverageStore: PlaceCoverageStore? = null,
) {
    /**
     * Re-group pHash duplicates for the scene working set.
     */
    open suspend fun clusterIncrementalBatch(mediaIds: List<Long>): Set<Long> {
        if (mediaIds.isEmpty()) return emptySet()
        // Only rows with indexedAt set take part, so an id that is missing or not yet indexed is
        // dropped here.
        val active = database.localAssetDao().getByMediaIdsSafe(mediaIds).filter { it.indexedAt != null }
        if (active.isEmpty()) return emptySet()
        val scope = loadClusterScope(active)
        // One row cannot form a group, so a scope under two rows returns an empty set without
        // writing anything.
        if (scope.size < MIN_CLUSTER_ENTITY_COUNT) return emptySet()
        return persistGrouped(scope, reason = "incremental")
    }

    /**
     * A full reconcile does no scope expansion: it groups every row getIndexedWithPhash returns,
     * or nothing if there are fewer than two.
     */
    suspend fun clusterFullReconcile(): Set<Long> {
        val indexed = database.localAssetDao().getIndexedWithPhash()
        if (indexed.size < MIN_CLUSTER_ENTITY_COUNT) return emptySet()
        return persistGrouped(indexed, reason = "full-reconcile")
    }

    private suspend fun loadClusterScope(active: List<LocalAssetEntity>): List<LocalAssetEntity> {
        val dao = database.localAssetDao()
        // The flag is read once here and gates both the date-range neighborhood and the burst
        // siblings; duplicate-group siblings are loaded whether or not it is on.
        val duplicateFlowEnabled = SceneGroupingFeature.isEnabled()
        val rangeRows = if (duplicateFlowEnabled) {
            // sceneDateBounds may return null, which leaves rangeRows empty; otherwise its first
            // and last values bound the query.
            SceneDuplicateClusterScope.sceneDateBounds(active)?.let { range ->
                dao.getIndexedInDateRange(range.first, range.last)
            }.orEmpty()
        } else {
            emptyList()
        }
        val burstIds = if (duplicateFlowEnabled) {
            active.mapNotNull { it.burstGroupId?.takeIf(String::isNotBlank) }.toSet()
        } else {
            emptySet()
        }
        // Blank group ids count as no group, the same as null.
        val duplicateIds = active.mapNotNull { it.duplicateGroupId?.takeIf(String::isNotBlank) }.toSet()
        val burstRows = burstIds.flatMap { dao.getByBurstGroupId(it) }
        val duplicateRows = duplicateIds.flatMap { dao.getByDuplicateGroupId(it) }
        val ceiling = dao.getPhashEmbeddingIndex()
        // The batch, its scene neighborhood, the pHash index and the existing group members are
        // combined into the set of media ids to regroup.
        val extraMediaIds = SceneDuplicateClusterScope.resolveMediaIds(
            batch = active,
            sceneNeighborhood = rangeRows,
            phashIndex = ceiling,
            burstGroupMembers = burstRows,
            duplicateGroupMembers = duplicateRows,
        )
        // Fewer than two resolved ids yields an empty scope, which makes clusterIncrementalBatch
        // return an empty set.
        if (extraMediaIds.size < MIN_CLUSTER_ENTITY_COUNT) return emptyList()
        // The resolved ids are reloaded and filtered again to indexed rows, so unindexed neighbors
        // drop out.
        val extras = dao
            .getByMediaIdsSafe(extraMediaIds.toList())
            .filter { it.indexedAt != null }
        return expandGroupMembers(extras)
    }

    /** Pull in every row that shares a scene/duplicate group. */
    private suspend fun expandGroupMembers(extras: List<LocalAssetEntity>): List<LocalAssetEntity> {
        if (extras.isEmpty()) return extras
        val dao = database.localAssetDao()
        // Keyed by mediaId so each asset appears once; putIfAbsent keeps the row already in the
        // map over a reloaded copy of it. Group lookups below are not filtered by indexedAt.
        val byId = extras.associateBy { it.mediaId }.toMutableMap()
        if (SceneGroupingFeature.isEnabled()) {
            for (groupId in SceneDuplicateClusterScope.burstGroupIdsToExpand(extras)) {
                dao.getByBurstGroupId(groupId).forEach { byId.putIfAbsent(it.mediaId, it) }
            }
        }
        for (groupId in SceneDuplicateClusterScope.duplicateGroupIdsToExpand(extras)) {
            dao.getByDuplicateGroupId(groupId).forEach { byId.putIfAbsent(it.mediaId, it) }
        }
        return byId.values.toList()
    }

    private suspend fun persistGrouped(entities: List<LocalAssetEntity>, reason: String): Set<Long> {
        // Both conditions must hold, and a null store or value counts as false, so without the
        // stores no progress flag or preview is touched.
        val clusterBadges = scanProgressStore?.progress?.value?.isTurboActive == true &&
            placeCoverageStore?.snapshot?.value?.contentReady == true
        if (clusterBadges) {
            scanProgressStore?.setDuplicateClusteringActive(true)
        }
        // The finally block clears the clustering-active flag even if grouping or the upsert
        // throws.
        try {
            // A snapshot of the rows before any regrouping, keyed by mediaId, which detectChanged
            // compares against.
            val beforeIds = entities.associateBy { it.mediaId }
            val (strippedEntities, drifterChangedIds) =
                ContentKindDrifterPurge.apply(entities, entities)
            val withSceneGroups = if (SceneGroupingFeature.isEnabled()) {
                SceneClusterGrouper.assignGroups(strippedEntities)
            } else {
                strippedEntities
            }
            // All rejected pair keys are loaded into a set and passed to the duplicate grouper.
            val rejectedPairKeys = database.duplicatePairRejectDao().allPairKeys().toSet()
            val grouped = duplicateGrouper.assignGroups(
                records = withSceneGroups,
                rejectedPairKeys = rejectedPairKeys,
            ).map { entity -> entity.withGeohash7Cluster() }
            database.upsertKeepingPlaceNames(grouped)
            // Example: if only id 5 differs and 5 shares burst "b" with ids 6 and 7, the result is
            // {5, 6, 7}.
            val changed = (detectChanged(beforeIds, grouped) + drifterChangedIds)
                .expandBurstGroupMembers(grouped)
            val burstGrouped = grouped.count { !it.burstGroupId.isNullOrBlank() }
            val duplicateGrouped = grouped.count { !it.duplicateGroupId.isNullOrBlank() }
            Log.i(
                TAG,
                "scene/dup grouping ($reason): entities=${entities.size} " +
                    "burstTagged=$burstGrouped dupTagged=$duplicateGrouped changed=${changed.size}",
            )
            if (clusterBadges) {
                noteDuplicatePreview(grouped)
            }
            return changed
        } finally {
            if (clusterBadges) {
                scanProgressStore?.setDuplicateClusteringActive(false)
            }
        }
    }

    /**
     * Takes the first duplicate group, in encounter order, that has at least two non-video
     * members, and keeps up to four of them.
     */
    private fun noteDuplicatePreview(grouped: List<LocalAssetEntity>) {
        val store = scanProgressStore ?: return
        val duplicateCandidates = grouped
            .asSequence()
            .filter {
                !it.duplicateGroupId.isNullOrBlank() &&
                    it.contentKindRaw != PhotoContentKind.Video.raw
            }
            .groupBy { it.duplicateGroupId }
            .values
            .firstOrNull { it.size >= 2 }
            ?.take(4)
            .orEmpty()
        // A single photo is not a duplicate pair, so no preview is posted.
        if (duplicateCandidates.size < 2) return
        store.noteTurboPreview(
            kind = TurboProgressRowKind.SimilarPhotos,
            photos = duplicateCandidates.map { entity ->
                TurboScanPreviewPhoto(
                    mediaId = entity.mediaId,
                    uri = entity.uri,
                    label = TurboScanPreviewLabel.Duplicate,
                )
            },
        )
    }

    private companion object {
        const val TAG = "LibraryIndexCluster"
        const val MIN_CLUSTER_ENTITY_COUNT = 2
    }

    /**
     * Flags rows whose burst or duplicate group id or representative differs from the snapshot;
     * rows absent from before are skipped and never counted as changed.
     */
    private fun detectChanged(
        before: Map<Long, LocalAssetEntity>,
        after: List<LocalAssetEntity>,
    ): Set<Long> {
        val changed = mutableSetOf<Long>()
        for (entity in after) {
            val old = before[entity.mediaId] ?: continue
            if (
                old.burstGroupId != entity.burstGroupId ||
                old.burstRepresentative != entity.burstRepresentative ||
                old.duplicateGroupId != entity.duplicateGroupId ||
                old.duplicateRepresentative != entity.duplicateRepresentative
            ) {
                changed.add(entity.mediaId)
            }
        }
        return changed
    }

    /** When one member of a burst changes, include all siblings. */
    private fun Set<Long>.expandBurstGroupMembers(allRecords: List<LocalAssetEntity>): Set<Long> {
        // With the flag off or nothing changed, the receiver set is returned as is.
        if (!SceneGroupingFeature.isEnabled() || isEmpty()) return this
        val byId = allRecords.associateBy { it.mediaId }
        // Changed ids whose row has no burst group, or a blank one, add no group to expand.
        val changedGroups = mapNotNull { id -> byId[id]?.burstGroupId?.takeIf { it.isNotBlank() } }.toSet()
        if (changedGroups.isEmpty()) return this
        val expanded = toMutableSet()
        for (entity in allRecords) {
            // Rows with a null burst id are skipped; blank ids never match, because blanks were
            // left out of changedGroups.
            val group = entity.burstGroupId ?: continue
            if (group in changedGroups) expanded.add(entity.mediaId)
        }
        return expanded
    }
}
