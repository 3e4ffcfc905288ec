/*
 * Holds the keeper chosen for each duplicate group and the list of members to delete, and derives
 * narrower plans from them. Dropping failed deletables and restricting to allowed groups each
 * build a new plan rather than changing this one. The keeper map is pruned alongside the
 * deletables, so every deletable's group keeps a keeper.
 */
package com.sysatra.feature.timeline

/**
 * 自动清理一键迁移计划。
 *
 *  - [keeperByGroup]：每个重复组的保留目标（canonical groupId → 保留图 assetId）。
 *  - [deletableMembers]：其余待移除成员，全部是有效可删除图。组键始终落在 [keeperByGroup] 内。
 *
 * 不变量：`keeper-safe`（保留目标绝不在删除集）、
 * `group-bounded`（每个删除成员的组键落在计划自身保留映射内）、`shrinking`（删除集不多于输入）。
 * 不可解析组（仅一个有效可删除图，删除集为空）两个清单均不含。
 */
data class DuplicateCleanPlan(
    val keeperByGroup: Map<String, String>,
    val deletableMembers: List<DuplicateCleanMember>,
) {
    val groupCount: Int get() = keeperByGroup.size
    val deletableCount: Int get() = deletableMembers.size

    /** 移除 [localIds]（失败项）并收缩保留映射，使每个删除成员仍落在某保留组内。 */
    fun removingDeletable(localIds: Set<String>): DuplicateCleanPlan {
        val remaining = deletableMembers.filterNot { it.localId in localIds }
        // A keeper survives only while its group still has a deletable; e.g. group g with
        // deletables a and b, removing both drops g and groupCount falls by one.
        val remainingGroups = remaining.map { it.canonicalGroupId }.toSet()
        val prunedKeepers = keeperByGroup.filterKeys { it in remainingGroups }
        return DuplicateCleanPlan(prunedKeepers, remaining)
    }

    /** 限定到允许迁移组 [allowedGroups]。 */
    fun intersecting(allowedGroups: Set<String>): DuplicateCleanPlan {
        val prunedKeepers = keeperByGroup.filterKeys { it in allowedGroups }
        // Filtering against the pruned map rather than allowedGroups keeps every deletable's group
        // inside keeperByGroup.
        val deletable = deletableMembers.filter { it.canonicalGroupId in prunedKeepers }
        return DuplicateCleanPlan(prunedKeepers, deletable)
    }

    companion object {
        /**
         * Shared plan returned for empty input.
         */
        val EMPTY = DuplicateCleanPlan(emptyMap(), emptyList())
    }
}

/** Bundles the chip selection, the photos and the key set into one triple. */
internal suspend fun duplicateCleanPlan(
    selection: TimelineChipSelection,
    pinnedIds: List<TimelinePhoto>,
    afterReview: Set<String>,
): Triple<TimelineChipSelection, List<TimelinePhoto>, Set<String>> = Triple(selection, pinnedIds, afterReview)
