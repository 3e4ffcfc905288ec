package com.sysatra.feature.timeline

/** Visibility labels for shared albums. */
internal object SharedAlbumVisibility {
    /**
     * const values are inlined into every use site.
     */
    const val FAMILY = "family"
    const val FRIENDS = "friends"
}
