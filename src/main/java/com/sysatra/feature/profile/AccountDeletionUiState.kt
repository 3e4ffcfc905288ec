/*
 * Immutable snapshot of the account deletion screen; its defaults describe a fresh start at the
 * Explain step in Grace mode, with nothing loading, export idle and no download link.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.AccountDeletionStatusDto

data class AccountDeletionUiState(
    val step: AccountDeletionStep = AccountDeletionStep.Explain,
    val status: AccountDeletionStatusDto? = null,
    val credentials: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val notice: AccountDeletionNotice? = null,
    val didReauth: Boolean = false,
    val selectedMode: AccountDeletionMode = AccountDeletionMode.Grace,
    val exportState: ExportState = ExportState.Idle,
    val exportDownloadUrl: String? = null,
    val submittedImmediate: Boolean = false,
)
