/*
 * Holds what the publish history tab renders as one immutable value of flags, sections and
 * optional error notices.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.domain.PublishHistoryMonthSection
import com.sysatra.feature.socialpublish.domain.PublishTabSegment

/**
 * Defaults describe the first frame: drafts segment, empty sections and initial loading on.
 */
data class PublishHistoryTabUiState(
    val segment: PublishTabSegment = PublishTabSegment.DRAFTS,
    val sections: List<PublishHistoryMonthSection> = emptyList(),
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val longformLoadError: LongformNotice? = null,
    val showsLongformLoadingFooter: Boolean = false,
    val isOpeningDraft: Boolean = false,
    val errorMessage: String? = null,
)
