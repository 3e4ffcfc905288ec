/*
 * Gathers the data a memoir hub UI reads into one immutable value. This covers the hub snapshot
 * and timeline, the preview items, and the current character sketch with its generation and
 * failure state. It also holds the regeneration confirmation, the credits remaining, the paywall
 * and membership sheet flags, the refresh token and the library count.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import com.sysatra.core.database.CharacterSketchEntity
import com.sysatra.feature.socialpublish.memoir.domain.CharacterSketchSummary
import com.sysatra.feature.socialpublish.memoir.domain.MemoirHubSnapshot
import com.sysatra.feature.socialpublish.memoir.domain.MemoirRefreshToken
import com.sysatra.feature.socialpublish.memoir.domain.MemoryTimeline

/**
 * Every field has a default, so MemoirHubUiState() gives nulls, an empty list, zero counts and
 * false flags; copy changes only the named fields, and a null credit count stays distinct from 0.
 */
data class MemoirHubUiState(
    val snapshot: MemoirHubSnapshot? = null,
    val timeline: MemoryTimeline? = null,
    val previewThumbs: List<MemoirPreviewItem> = emptyList(),
    val sketch: CharacterSketchEntity? = null,
    val sketchVersionCount: Int = 0,
    val sketchSummary: CharacterSketchSummary? = null,
    val isSketchGenerating: Boolean = false,
    val sketchFailed: Boolean = false,
    val sketchFailureReason: String? = null,
    val regenerateError: String? = null,
    val showRegenerateConfirm: Boolean = false,
    val regenerateCreditsRemaining: Int? = null,
    val showCreditsPaywall: Boolean = false,
    val showMembershipSheet: Boolean = false,
    val refreshToken: MemoirRefreshToken? = null,
    val libraryCount: Int = 0
)
