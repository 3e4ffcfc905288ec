/*
 * Copies the orchestrator's progress notice into the draft resume UI state and keeps every other
 * state field.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** 重新生成时，把编排器的进度通知写入界面状态。 */
internal fun MutableStateFlow<LongformDraftResumeUiState>.updateNoticeFromProgress(
    progress: LongformArticleOrchestrator.Progress,
) {
    // update applies the copy atomically and reruns the lambda if the state changed concurrently.
    update { state ->
        state.copy(progressNotice = progress.notice)
    }
}
