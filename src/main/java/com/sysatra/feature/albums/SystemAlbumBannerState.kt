/*
 * Holds a banner's visibility and album count, defaulting to hidden and zero.
 */
package com.sysatra.feature.albums

data class SystemAlbumBannerState(
    val visible: Boolean = false,
    val albumCount: Int = 0,
)
