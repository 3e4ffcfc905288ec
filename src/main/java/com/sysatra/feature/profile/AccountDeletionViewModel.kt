/*
 * Runs the account deletion flow as one state holder: every public method changes a single
 * AccountDeletionUiState in _uiState, and the UI observes it through uiState. Network work runs in
 * viewModelScope coroutines. Each one sets a busy state first, then stores either the result or an
 * AccountDeletionNotice if a call throws. Export polls a job until it ends or runs out of
 * attempts, and deletion runs request, feed wipe and sign-out in that order.
 */
package com.sysatra.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.albums.WidgetFeedCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 账号注销流程的业务编排状态机。处理"导出 → 重认证 → 模式 → 确认"四步的所有逻辑。 */
@HiltViewModel
class AccountDeletionViewModel @Inject constructor(
    private val repository: SysaTraRepository,
    private val widgetFeedCoordinator: WidgetFeedCoordinator,
) : ViewModel() {
    /**
     * Each change goes through update with copy, so coroutines that overlap do not lose each
     * other's field changes.
     */
    private val _uiState = MutableStateFlow(AccountDeletionUiState())
    val uiState: StateFlow<AccountDeletionUiState> = _uiState.asStateFlow()

    /** 加载账号注销状态与登录凭证列表 */
    fun loadStatus() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, notice = null) }
            // Both calls must succeed. If either one throws, status and credentials keep their
            // earlier values and only LoadFailed is set.
            runCatching {
                val status = repository.fetchDeletionStatus()
                val creds = repository.listCredentials().credentials.map { it.provider }
                status to creds
            }
                .fold(
                    onSuccess = { (status, creds) ->
                        _uiState.update { it.copy(isLoading = false, status = status, credentials = creds) }
                    },
                    onFailure = {
                        _uiState.update {
                            it.copy(isLoading = false, notice = AccountDeletionNotice.LoadFailed)
                        }
                    },
                )
        }
    }

    /**
     * These are plain getters over the current snapshot, not flows. They show what the last
     * successful loadStatus stored, and reading them does not follow later changes.
     */
    val hasPhoneCredential: Boolean get() = _uiState.value.credentials.contains("phone")
    val hasAppleCredential: Boolean get() = _uiState.value.credentials.contains("apple")
    val hasWeChatCredential: Boolean get() = _uiState.value.credentials.contains("wechat")

    // ===== Step navigation =====

    fun goToExport() = _uiState.update { it.copy(step = AccountDeletionStep.Export, notice = null) }

    /**
     * Moves to Reauth without touching exportState, so Export can be left in any state.
     */
    fun skipExport() =
        _uiState.update { it.copy(step = AccountDeletionStep.Reauth, notice = null) }

    // ===== Step 1: 数据导出 =====

    fun startExport() {
        viewModelScope.launch {
            // Only thrown exceptions add the ExportFailed notice. A job that reports failed, or
            // polling that runs out, sets Failed with no notice.
            _uiState.update { it.copy(exportState = ExportState.Generating, notice = null) }
            runCatching {
                val jobId = repository.createExportJob().jobId
                pollExportJob(jobId)
            }.onFailure {
                _uiState.update {
                    it.copy(
                        exportState = ExportState.Failed,
                        notice = AccountDeletionNotice.ExportFailed,
                    )
                }
            }
        }
    }

    private suspend fun pollExportJob(jobId: String) {
        // Each attempt waits before it checks, so the first check comes 3 s after the job is
        // created, and 20 attempts add up to at least 60 s of waiting.
        repeat(EXPORT_MAX_POLLS) {
            delay(EXPORT_POLL_INTERVAL_MS)
            val job = repository.fetchExportJob(jobId)
            when (job.status) {
                "ready" -> {
                    _uiState.update {
                        it.copy(
                            exportState = ExportState.Ready,
                            exportDownloadUrl = job.downloadUrl,
                        )
                    }
                    // repeat is inline, so this return leaves pollExportJob, not just the current
                    // attempt.
                    return
                }
                "failed" -> {
                    _uiState.update { it.copy(exportState = ExportState.Failed) }
                    return
                }
                // 其他状态 → 继续轮询
            }
        }
        // Reached only when no poll returned ready or failed.
        _uiState.update { it.copy(exportState = ExportState.Failed) }
    }

    // ===== Step 2: 重认证 =====

    fun markReauthDone() =
        _uiState.update { it.copy(step = AccountDeletionStep.Mode, didReauth = true, notice = null) }

    // ===== Step 3: 模式选择 =====

    fun goToMode() =
        _uiState.update { it.copy(step = AccountDeletionStep.Mode, notice = null) }

    /**
     * Changes only selectedMode and leaves step as it is.
     */
    fun selectMode(mode: AccountDeletionMode) =
        _uiState.update { it.copy(selectedMode = mode) }

    // ===== Step 4: 确认删除 =====

    fun goToConfirm() =
        _uiState.update { it.copy(step = AccountDeletionStep.Confirm, notice = null) }

    fun requestDeletion(
        confirmation: String,
        expectedWord: String,
        onSignedOut: () -> Unit,
    ) {
        // A mismatch is rejected right away, before any loading state or network call.
        if (confirmation != expectedWord) {
            _uiState.update { it.copy(notice = AccountDeletionNotice.ConfirmMismatch) }
            return
        }
        // Read before launching, so a selectMode call made while the request runs does not change
        // the mode sent.
        val mode = _uiState.value.selectedMode
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, notice = null) }
            runCatching {
                // These run in order. If one throws, the later ones are skipped and RequestFailed
                // is shown with step unchanged, so sign-out happens only after the deletion
                // request and the feed wipe have both succeeded.
                repository.requestAccountDeletion(confirmation, mode.apiValue)
                widgetFeedCoordinator.wipePublishedFeed()
                repository.signOut()
            }.fold(
                onSuccess = {
                    val immediate = mode.apiValue == AccountDeletionMode.Immediate.apiValue
                    _uiState.update {
                        // submittedImmediate is true only when the selected apiValue equals
                        // Immediate's, and onSignedOut is called only after the state is set to
                        // Done.
                        it.copy(
                            isLoading = false,
                            step = AccountDeletionStep.Done,
                            submittedImmediate = immediate,
                        )
                    }
                    onSignedOut()
                },
                onFailure = {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            notice = AccountDeletionNotice.RequestFailed,
                        )
                    }
                },
            )
        }
    }

    companion object {
        private const val EXPORT_POLL_INTERVAL_MS = 3_000L
        private const val EXPORT_MAX_POLLS = 20 // 最多轮询 1 分钟
    }
}
