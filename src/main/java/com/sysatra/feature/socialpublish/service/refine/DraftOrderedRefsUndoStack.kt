package com.sysatra.feature.socialpublish.service.refine

import kotlin.collections.ArrayDeque

/**
 * 草稿图池有序快照的内存撤回栈（**非持久化**）。
 *
 * action 前先 push 当前快照；撤回 = pop 并整态复原（栈空则返回 null）。
 * 深度上限默认 [Spec.MAX_DEPTH]：push 后若 [snapshots].size > [maxDepth]，
 * 自头丢最旧（防内存无界涨）。
 * [maxDepth] ≤ 0 表示不保留任何快照（[undo] 永远 null、[canUndo] 永远 false）。
 *
 * 快照为 [DraftPhotoPoolUndoSnapshot]（含 `orderedRefs` + `collapsedGroups` + `pinnedDraftPoolRefs` 三态）。
 */
class DraftOrderedRefsUndoStack(
    private val maxDepth: Int = Spec.MAX_DEPTH,
) {

    /**
     * The last element is the newest snapshot and the first is the oldest, so undo pops from the
     * end and trimming removes from the front.
     */
    private val snapshots = ArrayDeque<DraftPhotoPoolUndoSnapshot>()

    /** `true` 时栈非空、可撤回。 */
    val canUndo: Boolean get() = snapshots.isNotEmpty()

    /**
     * 在 action 前快照三态（ordered refs / collapsed groups / pinned）。
     *
     * 超深度自头丢最旧；[maxDepth] ≤ 0 → 全程不保留。
     */
    fun push(
        orderedRefs: List<String>,
        collapsedGroups: List<SimilarPhotoGrouper.Group> = emptyList(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ) {
        // With no capacity, nothing is stored, so canUndo stays false.
        if (maxDepth <= 0) return
        snapshots.addLast(
            DraftPhotoPoolUndoSnapshot(
                orderedRefs = orderedRefs,
                collapsedGroups = collapsedGroups,
                pinnedDraftPoolRefs = pinnedDraftPoolRefs,
            ),
        )
        // At depth 20, the 21st push drops the single oldest snapshot. The stack always stays at
        // maxDepth or fewer.
        while (snapshots.size > maxDepth) {
            snapshots.removeFirst()
        }
    }

    /**
     * 弹最近快照并返回（一次性）。
     *
     * @return 复原目标：完整三态快照；空栈 → null（不抛）。
     */
    fun undo(): DraftPhotoPoolUndoSnapshot? =
        if (snapshots.isEmpty()) null else snapshots.removeLast()

    object Spec {
        const val MAX_DEPTH: Int = 20
    }
}
