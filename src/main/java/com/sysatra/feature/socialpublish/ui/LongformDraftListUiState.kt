package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.LongformNotice

/** The long-form drafts list: loading until the first answer, the drafts, and a notice on failure. */
data class LongformDraftListUiState(
    val isLoading: Boolean = true,
    val drafts: List<ArticleDraftListItem> = emptyList(),
    val notice: LongformNotice? = null,
)
