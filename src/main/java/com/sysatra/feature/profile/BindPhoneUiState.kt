/*
 * Immutable snapshot of the bind-phone screen. It starts in the Input phase with empty phone and
 * code, all busy flags false and no notice, conflict summary or merge token.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.MergeUserSummaryDto

data class BindPhoneUiState(
    val phase: BindPhonePhase = BindPhonePhase.Input,
    val phoneDigits: String = "",
    val code: String = "",
    val codeSent: Boolean = false,
    val countdown: Int = 0,
    val isSending: Boolean = false,
    val isVerifying: Boolean = false,
    val isMerging: Boolean = false,
    val notice: BindPhoneNotice? = null,
    val conflictSummary: MergeUserSummaryDto? = null,
    val mergeToken: String? = null,
    val completed: Boolean = false,
)
