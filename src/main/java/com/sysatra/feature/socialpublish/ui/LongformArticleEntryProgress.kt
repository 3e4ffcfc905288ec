/*
 * Copies the notice from each orchestrator progress update into the entry state, replacing the
 * previous progress notice.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator

import kotlinx.coroutines.flow.update

internal fun LongformArticleEntryViewModel.applyProgress(progress: LongformArticleOrchestrator.Progress) {
    _state.update { it.copy(progressNotice = progress.notice) }
}
