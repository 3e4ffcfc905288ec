/*
 * Chooses which timeline top banners to show. The when branches are tried in order: selection mode
 * hides all of them, the duplicate browser keeps only the social suggestion, a visible generate
 * button shows alone, and otherwise the stitch and social banners follow their own flags.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Timeline 顶部多张提示条的显隐优先级。
 */
object TimelineTopBannerPriority {
    fun visibility(
        memoirGenerateVisible: Boolean,
        hasStitchCandidate: Boolean,
        hasSocialWeakSuggest: Boolean,
        isSelectionMode: Boolean,
        showsDuplicateBrowser: Boolean = false,
    ): TimelineTopBannerVisibility =
        when {
            // Selection mode is checked first, so it hides everything even when
            // memoirGenerateVisible or showsDuplicateBrowser is true.
            isSelectionMode -> TimelineTopBannerVisibility(false, false, false)
            // 重复浏览专注模式：只允许社媒建议继续展示，其余顶部卡片让出空间。
            showsDuplicateBrowser -> TimelineTopBannerVisibility(
                showsMemoirGenerate = false,
                showsScreenshotStitch = false,
                showsSocialWeakSuggest = hasSocialWeakSuggest,
            )
            // 生成按钮可见时只展示生成按钮，不再展示长图拼接条与社媒建议。
            memoirGenerateVisible -> TimelineTopBannerVisibility(
                showsMemoirGenerate = true,
                showsScreenshotStitch = false,
                showsSocialWeakSuggest = false,
            )
            else -> TimelineTopBannerVisibility(
                showsMemoirGenerate = false,
                showsScreenshotStitch = hasStitchCandidate,
                showsSocialWeakSuggest = hasSocialWeakSuggest,
            )
        }
}
