/*
 * Steps of the join flow; JoinInviteUi maps each phase other than Input to its own flow state.
 */
package com.sysatra.feature.albums

enum class JoinInvitePhase {
    Input,
    FamilyPreview,
    AlbumConfig,
    Pending,
}
