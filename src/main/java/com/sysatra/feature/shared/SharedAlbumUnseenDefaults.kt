package com.sysatra.feature.shared

/**
 * Local-only unseen counter + badge defaults for shared album.
 */
object SharedAlbumUnseenDefaults {
    /** Photos added before this many days ago are not counted. */
    const val STALE_AFTER_DAYS: Int = 14

    /**
     * Counts above this show as "99+" in both formatters below.
     */
    const val UNSEEN_BADGE_CAP: Int = 99
}
