package com.sysatra.feature.socialpublish.service.refine

/**
 * 折叠组在恢复部分 ref 时的纯函数展开策略（无 IO / 无副作用）。
 */
object DraftCollapsedUnfoldPolicy {

    /**
     * 从折叠组中移出 [restoring] 中的 ref：
     * - kept 在 [restoring] 中 → 整组丢弃；
     * - 否则从 folded 中剔除 [restoring] 的 ref，剔除后 folded 为空则丢弃该组。
     *
     * @return [restoring] 为空时原样返回 [collapsedGroups]
     */
    fun unfolding(
        collapsedGroups: List<SimilarPhotoGrouper.Group>,
        restoring: Set<String>,
    ): List<SimilarPhotoGrouper.Group> {
        // The original list is returned as is, not a copy.
        if (restoring.isEmpty()) return collapsedGroups
        return collapsedGroups.mapNotNull { group ->
            if (group.keptRef in restoring) return@mapNotNull null
            val remaining = group.foldedRefs.filter { it !in restoring }
            // A kept ref with nothing folded under it is not a group.
            if (remaining.isEmpty()) null else SimilarPhotoGrouper.Group(group.keptRef, remaining)
        }
    }
}
