/*
 * Lists the filters that can be stacked on search results. Each token carries its title string
 * resource and the tokens it displaces when selected, which TimelineSearchFilterTokenSelection
 * applies.
 */
package com.sysatra.feature.timeline

/** 相册搜索结果页可叠加的筛选条件。 */
enum class TimelineSearchFilterToken {
    LivePhoto,
    ThisYear,
    LastMonth,
    PhotosOnly,
    ;

    /**
     * Maps each token to its chip title string resource.
     */
    fun titleRes(): Int = when (this) {
        LivePhoto -> R.string.timeline_search_filter_live
        ThisYear -> R.string.timeline_search_filter_this_year
        LastMonth -> R.string.timeline_search_filter_last_month
        PhotosOnly -> R.string.timeline_search_filter_photos_only
    }

    /** 与当前 token 互斥的其它 token（选中时会清除这些项）。 */
    val mutuallyExclusiveTokens: List<TimelineSearchFilterToken>
        get() = when (this) {
            // Only the two date tokens exclude each other, so at most one date filter can be
            // active at a time.
            ThisYear -> listOf(LastMonth)
            LastMonth -> listOf(ThisYear)
            LivePhoto, PhotosOnly -> emptyList()
        }
}
