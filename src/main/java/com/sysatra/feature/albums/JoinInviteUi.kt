/*
 * Holds the join flow's screen state; flowState reduces error and phase to one displayed state.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.InviteCodePreviewDto

/**
 * Defaults describe a fresh flow: Input phase, with no preview, pending request, config or error.
 */
data class JoinInviteUi(
    val phase: JoinInvitePhase = JoinInvitePhase.Input,
    val preview: InviteCodePreviewDto? = null,
    val pending: JoinPendingUi? = null,
    val albumConfig: JoinAlbumConfigUi? = null,
    val successMessage: AlbumsToast? = null,
    val error: AlbumsError? = null,
) {
    /**
     * Computed on every read, so it never lags behind phase or error.
     */
    val flowState: JoinAlbumFlowState
        get() = when {
            // Checked first, so phase Pending with an error set yields Error; with no error, Input
            // falls through to Idle.
            error != null -> JoinAlbumFlowState.Error(error)
            phase == JoinInvitePhase.FamilyPreview -> JoinAlbumFlowState.FamilyPreview
            phase == JoinInvitePhase.AlbumConfig -> JoinAlbumFlowState.AlbumConfig
            phase == JoinInvitePhase.Pending -> JoinAlbumFlowState.Pending
            else -> JoinAlbumFlowState.Idle
        }
}
