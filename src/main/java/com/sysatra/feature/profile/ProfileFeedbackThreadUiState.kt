/*
 * Holds one feedback thread's screen state: the loaded thread, the reply draft, loading and
 * sending flags, and a notice.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.FeedbackThreadDetailDto

data class ProfileFeedbackThreadUiState(
    val thread: FeedbackThreadDetailDto? = null,
    val draft: String = "",
    val isLoading: Boolean = true,
    val isSending: Boolean = false,
    val notice: ProfileFeedbackNotice = ProfileFeedbackNotice.None
) {
    /**
     * A whitespace-only draft such as "  " trims to empty, so it cannot be sent.
     */
    val canSend: Boolean get() = draft.trim().isNotEmpty() && !isSending
}
