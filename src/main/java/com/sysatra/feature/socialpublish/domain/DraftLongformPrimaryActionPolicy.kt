/*
 * Picks which longform flow the draft preview primary button opens, and tests whether any
 * publishing photo ref lies outside a grouping.
 */
package com.sysatra.feature.socialpublish.domain

/** 草稿预览长文主操作分流。 */
object DraftLongformPrimaryActionPolicy {

    enum class Action {
        OPEN_RESUME,
        CONFIRM_GROUPING,
        REGROUP,
        OPEN_ENTRY,
    }

    fun resolve(
        hasPreviewSnapshot: Boolean,
        articleStyle: LongformArticleStyle,
        hasAdvancedGrouping: Boolean,
        hasUngroupedPhotos: Boolean,
    ): Action = when {
        // Order matters: a snapshot always resumes, unpaid auto-grouping styles confirm grouping
        // first, and only then do ungrouped photos trigger a regroup.
        hasPreviewSnapshot -> Action.OPEN_RESUME
        !hasAdvancedGrouping &&
            ArticleLayoutTemplateRegistry.supportsAutoGrouping(articleStyle) -> Action.CONFIRM_GROUPING
        hasUngroupedPhotos -> Action.REGROUP
        else -> Action.OPEN_ENTRY
    }

    fun hasUngroupedPhotos(grouping: ArticlePhotoGrouping?, publishingRefs: List<String>): Boolean {
        // A missing grouping reports false, even when there are publishing refs.
        if (grouping == null) return false
        val grouped = grouping.allGroupedRefs()
        return publishingRefs.any { it !in grouped }
    }
}
