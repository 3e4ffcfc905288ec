/*
 * Applies a SceneMutationPlan in place to the derived timeline lists instead of rebuilding them.
 * Structural deltas remove ids, swap representatives and insert photos resolved through
 * photosById. Snapshot mutations then rewrite burst metadata without moving anything, and
 * decoration deltas recompute burst badges last. applyPlanToUiState chains these steps for
 * sections in that order and reuses only the snapshot step for the viewer and cluster-lookup
 * lists. Flat grid photos have their own structural and decoration functions.
 */
package com.sysatra.feature.timeline

/**
 * 把 [SceneMutationPlan] 作为局部补丁应用到派生表面（分组 sections / 网格平铺 photos / viewerPhotos）。
 *
 * `structural` 操作先处理删除、repSwap 与插入，再用 [applySnapshotMutations] 写回元数据，
 * 最后按 `decoration` 刷新连拍角标。
 */
internal object GridPatchApplier {
    /**
     * 分组 sections 的结构性补丁：删除被删 id（并丢弃变空的 section）、替换 rep，
     * 再把 [StructuralDelta.insertedIds] 解析出的照片插入 sections。
     */
    fun applyStructuralToSections(
        sections: List<TimelineSection>,
        delta: StructuralDelta,
        photosById: Map<Long, TimelinePhoto>,
    ): List<TimelineSection> {
        // An empty delta hands back the same list, so nothing is copied.
        if (delta.isEmpty) return sections
        // 1. 删除：从每个 section 中剔除被删 id，并丢弃变空的 section。
        val filtered = sections.map { section ->
            section.copy(photos = section.photos.filter { it.id !in delta.removedIds })
        }.filter { it.photos.isNotEmpty() }

        // 2. repSwap：将旧 rep 替换为新 rep（需要 photosById 查到新 rep 的快照）
        val withSwaps = delta.repSwaps.fold(filtered) { acc, swap ->
            val newRep = photosById[swap.newId] ?: return@fold acc
            // Swaps run in list order over the whole result, so a later swap can act on a photo an
            // earlier swap brought in. A swap whose newId is missing from photosById was skipped
            // just above, leaving the old rep in place.
            acc.map { section ->
                section.copy(
                    photos = section.photos.map { if (it.id == swap.oldId) newRep else it },
                )
            }
        }

        // 3. 插入：用 photosById 解析出快照后插入 sections。
        return if (delta.insertedIds.isEmpty()) {
            withSwaps
        } else {
            // Inserted ids absent from photosById are dropped. Unlike the grid path, ids already
            // present are not filtered out here.
            val toInsert = delta.insertedIds.mapNotNull { photosById[it] }
            TimelineSectionFormatter.insertPhotosIntoSections(withSwaps, toInsert)
        }
    }

    /**
     * 网格平铺 photos 的结构性补丁。处理删除、repSwap 与插入；有新照片插入时按 dateTakenMillis 降序重排。
     */
    fun applyStructuralToGridPhotos(
        gridPhotos: List<TimelinePhoto>,
        delta: StructuralDelta,
        photosById: Map<Long, TimelinePhoto>,
    ): List<TimelinePhoto> {
        if (delta.isEmpty) return gridPhotos
        // Same removal and swap steps as the sections path, but on a flat list, so there are no
        // empty sections to prune.
        val filtered = gridPhotos.filter { it.id !in delta.removedIds }
        val withSwaps = delta.repSwaps.fold(filtered) { acc, swap ->
            val newRep = photosById[swap.newId] ?: return@fold acc
            acc.map { if (it.id == swap.oldId) newRep else it }
        }
        if (delta.insertedIds.isEmpty()) return withSwaps
        // Candidates whose id already survives after removal and swaps are dropped, so a photo
        // cannot appear twice.
        val inserted = delta.insertedIds.mapNotNull { photosById[it] }
            .filter { it.id !in withSwaps.map { p -> p.id }.toSet() }
        // The list is re-sorted only when something was actually inserted. sortedByDescending is
        // stable: for example, [t=30, t=10] plus an inserted t=20 becomes [30, 20, 10], and equal
        // timestamps keep their relative order.
        return if (inserted.isEmpty()) withSwaps
            else (withSwaps + inserted).sortedByDescending { it.dateTakenMillis }
    }

    /**
     * 刷新分组 section 中 [DecorationDelta.badgeUpdatedIds] 命中照片的连拍角标；
     * [photosById] 中有新快照时先替换为新快照。
     */
    fun applyDecorationToSections(
        sections: List<TimelineSection>,
        delta: DecorationDelta,
        burstIndex: BurstGroupIndex,
        photosById: Map<Long, TimelinePhoto> = emptyMap(),
    ): List<TimelineSection> {
        if (delta.isEmpty()) return sections
        val updatedIds = delta.badgeUpdatedIds
        return sections.map { section ->
            section.copy(
                photos = section.photos.map { photo ->
                    if (photo.id in updatedIds) {
                        (photosById[photo.id] ?: photo).withBurstBadgeFrom(burstIndex)
                    } else {
                        photo
                    }
                },
            )
        }
    }

    /**
     * 刷新平铺 photos 中 [DecorationDelta.badgeUpdatedIds] 命中照片的连拍角标，不改变位置。
     */
    fun applyDecorationToPhotos(
        photos: List<TimelinePhoto>,
        delta: DecorationDelta,
        burstIndex: BurstGroupIndex,
    ): List<TimelinePhoto> {
        if (delta.isEmpty()) return photos
        val updatedIds = delta.badgeUpdatedIds
        // Unlike the sections variant, this takes no photosById, so the badge is recomputed on the
        // photo as it already is.
        return photos.map { photo ->
            if (photo.id in updatedIds) photo.withBurstBadgeFrom(burstIndex) else photo
        }
    }

    /**
     * 一次性把完整 [SceneMutationPlan] 应用到 [TimelineUiState]：sections 依次应用
     * structural / snapshot / decoration 补丁并重算照片数，viewerPhotos / clusterLookupPhotos 同步写回快照变更。
     */
    fun applyPlanToUiState(
        uiState: TimelineUiState,
        plan: SceneMutationPlan,
        updatedPhotosById: Map<Long, TimelinePhoto>,
        burstIndex: BurstGroupIndex,
    ): TimelineUiState {
        // Nothing is patched here, and the state comes back unchanged.
        if (plan.needsFullGridRecompute) return uiState // 调用方应走全量重算路径
        val patchedSections = uiState.sections.let { sections ->
            val withStructural = if (plan.structural.isEmpty) sections
                else applyStructuralToSections(sections, plan.structural, updatedPhotosById)
            // Structural runs first, so inserted and swapped photos also receive snapshot metadata
            // and badges.
            val withSnapshot = if (plan.snapshotMutations.isEmpty()) withStructural
                else applySnapshotToSections(withStructural, plan.snapshotMutations, updatedPhotosById, burstIndex)
            if (plan.decoration.isEmpty()) withSnapshot
                else applyDecorationToSections(withSnapshot, plan.decoration, burstIndex, updatedPhotosById)
        }
        // The count is taken from the patched sections. For example, sections of 4 and 3 photos
        // after a delete give 7.
        val patchedPhotoCount = patchedSections.sumOf { it.photos.size }
        // viewerPhotos and clusterLookupPhotos receive only the snapshot mutations, with no
        // structural or decoration changes.
        return uiState.copy(
            gridPhotoCount = patchedPhotoCount,
            sections = patchedSections,
            viewerPhotos = applySnapshotMutations(uiState.viewerPhotos, plan.snapshotMutations, burstIndex),
            clusterLookupPhotos = applySnapshotMutations(uiState.clusterLookupPhotos, plan.snapshotMutations, burstIndex),
        )
    }

    /**
     * 把 [SceneSnapshotMutation] 列表写回现有 sections：id 命中的条目先替换为
     * [updatedPhotosById] 中的新快照（若有），再写入连拍元数据，但**不**改变其位置。
     */
    private fun applySnapshotToSections(
        sections: List<TimelineSection>,
        snapshotMutations: List<SceneSnapshotMutation>,
        updatedPhotosById: Map<Long, TimelinePhoto>,
        burstIndex: BurstGroupIndex,
    ): List<TimelineSection> {
        val affectedIds = snapshotMutations.map { it.id }.toSet()
        return sections.map { section ->
            section.copy(
                photos = section.photos.map { photo ->
                    if (photo.id in affectedIds) {
                        val replacement = updatedPhotosById[photo.id]
                            ?: photo
                        // Passing the whole mutation list with a one-element list lets
                        // applySnapshotMutations find this id's mutation itself. first() cannot
                        // fail because map keeps that single element.
                        applySnapshotMutations(listOf(replacement), snapshotMutations, burstIndex).first()
                    } else {
                        photo
                    }
                },
            )
        }
    }
}
