package com.sysatra.feature.socialpublish.service.refine

/**
 * 草稿图池撤回栈上的"结构状态快照"。
 *
 * 不可变三元组：有序 ref 列表 [orderedRefs]、相似图折叠组身份 [collapsedGroups]、
 * 保底集合 [pinnedDraftPoolRefs]，撤回时整态复原。
 */
data class DraftPhotoPoolUndoSnapshot(
    val orderedRefs: List<String>,
    val collapsedGroups: List<SimilarPhotoGrouper.Group>,
    val pinnedDraftPoolRefs: Set<String>,
)
