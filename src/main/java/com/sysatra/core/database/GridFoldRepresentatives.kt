/*
 * Drops hidden and unknown ids first, then sizes every duplicate and burst group over all of
 * assetsById, not only the visible ids, and keeps one id per group of two or more. The duplicate
 * check runs before the burst check, so an asset in both kinds of group is judged only by its
 * duplicate group.
 */
package com.sysatra.core.database

import com.sysatra.core.common.SceneGroupingFeature

/**
 * Collapses visible cells to one tile per duplicate group (and per burst group when scene grouping
 * is enabled), keeping the first representative of each group in [orderedMediaIds] order.
 * Singletons are kept as-is; ids missing from [assetsById] are kept unless [skipIdsMissingFromAssets].
 */
object GridFoldRepresentatives {

    fun fold(
        orderedMediaIds: List<Long>,
        assetsById: Map<Long, LocalAssetGridProjection>,
        excludeHidden: Boolean = true,
        skipIdsMissingFromAssets: Boolean = true
    ): List<Long> {
        val visible = orderedMediaIds.filterNot { id ->
            val e = assetsById[id] ?: return@filterNot skipIdsMissingFromAssets
            excludeHidden && e.userHiddenAtMillis != null
        }
        if (visible.isEmpty()) return emptyList()

        // Group sizes count hidden members too, so a group with only one visible member still
        // folds.
        val duplicateGroupCounts =
            assetsById.values
                .filter { !it.duplicateGroupId.isNullOrBlank() }
                .groupBy { requireNotNull(it.duplicateGroupId) }
                .mapValues { it.value.size }
        val sceneBurstGroupCounts =
            if (SceneGroupingFeature.isEnabled()) {
                assetsById.values
                    .filter { !it.burstGroupId.isNullOrBlank() }
                    .groupBy { requireNotNull(it.burstGroupId) }
                    .mapValues { it.value.size }
            } else {
                emptyMap()
            }

        val seenDuplicate = mutableSetOf<String>()
        val seenBurst = mutableSetOf<String>()
        return visible.filter { id ->
            val entity = assetsById[id] ?: return@filter true
            val duplicateGroupId = entity.duplicateGroupId
            val inDuplicateGrid =
                (duplicateGroupId?.let { duplicateGroupCounts[it] } ?: 0) >= 2
            if (inDuplicateGrid && duplicateGroupId != null) {
                // E.g. group g holding ids 9 (not representative) and 5 (representative), ordered
                // 9, 5, keeps only 5; a second representative of g would fail add and be dropped.
                return@filter entity.duplicateRepresentative &&
                    seenDuplicate.add(duplicateGroupId)
            }
            if (SceneGroupingFeature.isEnabled()) {
                val sceneBurstGroupId = entity.burstGroupId
                val inBurstGrid = (sceneBurstGroupId?.let { sceneBurstGroupCounts[it] } ?: 0) >= 2
                if (inBurstGrid && sceneBurstGroupId != null) {
                    return@filter entity.burstRepresentative && seenBurst.add(sceneBurstGroupId)
                }
            }
            true
        }
    }
}
