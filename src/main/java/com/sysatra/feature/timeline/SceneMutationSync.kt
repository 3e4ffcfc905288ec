package com.sysatra.feature.timeline

/**
 * Only "friends" and "family" count as shared, matched exactly and case-sensitively.
 */
private fun String.isSharedAlbumVisibility(): Boolean =
    this == "friends" || this == "family"
