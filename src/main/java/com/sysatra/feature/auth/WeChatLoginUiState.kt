/*
 * Holds the current login step, defaulting to Idle, with optional error, WeChat nickname and
 * conflict summary.
 */
package com.sysatra.feature.auth

import com.sysatra.core.model.MergeUserSummaryDto

data class WeChatLoginUiState(
    val step: WeChatLoginStep = WeChatLoginStep.Idle,
    val error: AuthUiError? = null,
    val wechatNickname: String? = null,
    val conflictSummary: MergeUserSummaryDto? = null,
)
