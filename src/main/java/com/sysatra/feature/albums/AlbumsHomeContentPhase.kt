package com.sysatra.feature.albums

/** Content phases of the albums home screen. */
enum class AlbumsHomeContentPhase {
    ColdSkeleton,
    Empty,
    PreparingCovers,
    LoadingCoverPixels,
    Ready,
}
