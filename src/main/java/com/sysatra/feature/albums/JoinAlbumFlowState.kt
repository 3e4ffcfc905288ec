package com.sysatra.feature.albums

/**
 * Which screen of the join-by-code flow is showing, derived from [JoinInviteUi]: an error wins
 * over the step, and Idle is the code input.
 */
sealed interface JoinAlbumFlowState {
    data object Idle : JoinAlbumFlowState

    data object FamilyPreview : JoinAlbumFlowState

    data object AlbumConfig : JoinAlbumFlowState

    data object Pending : JoinAlbumFlowState

    data class Error(val error: AlbumsError) : JoinAlbumFlowState
}
