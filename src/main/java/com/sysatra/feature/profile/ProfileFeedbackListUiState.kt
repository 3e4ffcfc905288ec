/*
 * Holds an immutable snapshot for the feedback list screen, and isLoading starts true so the first
 * frame shows loading.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.FeedbackListItemDto

data class ProfileFeedbackListUiState(
    val items: List<FeedbackListItemDto> = emptyList(),
    val notice: ProfileFeedbackNotice = ProfileFeedbackNotice.None,
    val isLoading: Boolean = true,
)
