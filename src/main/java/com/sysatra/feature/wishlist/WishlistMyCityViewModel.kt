package com.sysatra.feature.wishlist

/**
 * Allowed values for WishlistMyCityUiState.group, which defaults to visited.
 */
internal const val GROUP_DISCOVER = "discover"
internal const val GROUP_VISITED = "visited"
internal const val GROUP_WANT = "want"
