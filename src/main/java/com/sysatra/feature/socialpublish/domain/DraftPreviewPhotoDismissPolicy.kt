/*
 * Decides what a single photo dismissal does in the draft preview, and keeps the pinned draft-pool
 * set in step after removals and drags. zone reruns DraftPreviewPublishLine.split and checks
 * whether the ref lands in retainedInDraft. action uses that zone to choose between removing a
 * draft-pool photo and demoting a publishing photo to the end of the list with a pin. The
 * remaining functions add or subtract one ref from the pinned set and return a new set, so callers
 * must pass the result into later split calls.
 */
package com.sysatra.feature.socialpublish.domain

import kotlin.collections.emptySet

/**
 * 草稿池单张照片消失/回收策略（与副区展示同一条发布线，见 [DraftPreviewPublishLine]）：
 * 1. 收回草稿池：仅对位于 [DraftPreviewPublishLine] 拆分结果 retainedInDraft 中的照片可用。全局至少保留 1 张。
 * 2. 主区照片：不从列表中删除，仅将该张移到 orderedRefs 末尾，并加入 pinnedDraftPoolRefs。
 */
object DraftPreviewPhotoDismissPolicy {

    /** 单张照片消失操作的结果。 */
    sealed class Action {
        /** 从草稿池移除，不重排发布线 */
        data object RemoveFromDraft : Action()

        /**
         * 把主区照片移到 [orderedRefs] 末尾，并加入 [pinnedRefs]。
         */
        data class DemoteToDraftPool(
            val orderedRefs: List<String>,
            val pinnedRefs: Set<String>,
        ) : Action()

        /** 照片不在列表中或只剩最后一张时，不改动列表 */
        data object BlockedLastPhoto : Action()
    }

    enum class Zone { PUBLISHING, DRAFT_POOL }

    /**
     * The result depends on all four inputs because the split is recomputed on each call, so stale
     * foldedRefs or pinnedDraftPoolRefs give a stale zone.
     */
    fun zone(
        ref: String,
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Zone =
        when {
            ref in DraftPreviewPublishLine.split(
                orderedRefs,
                channel,
                foldedRefs,
                pinnedDraftPoolRefs,
            ).retainedInDraft ->
                Zone.DRAFT_POOL
            else -> Zone.PUBLISHING
        }

    fun action(
        ref: String,
        orderedRefs: List<String>,
        channel: DraftPreviewChannel,
        foldedRefs: Set<String> = emptySet(),
        pinnedDraftPoolRefs: Set<String> = emptySet(),
    ): Action {
        // A ref missing from the list gets the same BlockedLastPhoto as the last-photo case, so
        // callers cannot tell the two apart.
        if (ref !in orderedRefs) return Action.BlockedLastPhoto
        // With one photo or none, dismissal is refused so at least one photo stays; for example,
        // dismissing "a" from ["a"] gives BlockedLastPhoto.
        if (orderedRefs.size <= 1) return Action.BlockedLastPhoto
        return when (zone(ref, orderedRefs, channel, foldedRefs, pinnedDraftPoolRefs)) {
            Zone.DRAFT_POOL -> Action.RemoveFromDraft
            // Example: dismissing publishing photo "a" from [a, b, c] with no pins gives [b, c, a]
            // and pins {a}; the filter drops every copy of the ref, so duplicates collapse to one
            // at the end.
            Zone.PUBLISHING ->
                // 移到末尾，其余顺序不变；并锁定到草稿池。
                Action.DemoteToDraftPool(
                    orderedRefs = orderedRefs.filter { it != ref } + ref,
                    pinnedRefs = pinnedDraftPoolRefs + ref,
                )
        }
    }

    /** 删除后，从锁定集中移走本张 */
    fun pinnedRefsAfterRemoval(
        removedRef: String,
        pinnedDraftPoolRefs: Set<String>,
    ): Set<String> = pinnedDraftPoolRefs - removedRef

    /**
     * 跨区拖动后更新锁定集：
     * - 源为 [Zone.DRAFT_POOL]：从 [pinnedBefore] 中**移除** [sourceRef]；
     * - 源为 [Zone.PUBLISHING]：把 [sourceRef] **加入** [pinnedBefore]。
     */
    fun pinnedRefsAfterCrossZoneMove(
        sourceRef: String,
        sourceZoneBefore: Zone,
        pinnedBefore: Set<String> = emptySet(),
    ): Set<String> =
        when (sourceZoneBefore) {
            // The pin follows the destination: leaving the draft pool unpins the ref, and leaving
            // publishing pins it.
            Zone.DRAFT_POOL -> pinnedBefore - sourceRef
            Zone.PUBLISHING -> pinnedBefore + sourceRef
        }

    /**
     * **用户**手动拖序后，从锁定集中**移除**被移动的 [movedRef]。
     */
    fun pinnedRefsAfterUserReorder(movedRef: String, pinnedDraftPoolRefs: Set<String>): Set<String> =
        pinnedDraftPoolRefs - movedRef
}
