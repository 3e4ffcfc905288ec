package com.sysatra.feature.albums

import com.sysatra.core.model.InviteCodePreviewDto

/**
 * Defaults describe a fresh flow: Input phase, with no preview, pending request or config.
 */
data class JoinInviteUi(
    val phase: JoinInvitePhase = JoinInvitePhase.Input,
    val preview: InviteCodePreviewDto? = null,
    val pending: JoinPendingUi? = null,
    val albumConfig: JoinAlbumConfigUi? = null,
    val successMessage: AlbumsToast? = null,
)
