/*
 * Holds a feedback form's body text, its submitting and success flags, and a notice.
 */
package com.sysatra.feature.profile

data class ProfileFeedbackUiState(
    val body: String = "",
    val isSubmitting: Boolean = false,
    val didSucceed: Boolean = false,
    val notice: ProfileFeedbackNotice = ProfileFeedbackNotice.None
)
