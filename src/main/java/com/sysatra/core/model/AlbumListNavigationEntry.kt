package com.sysatra.core.model

/**
 * Where the user is when tapping an album row. Drives stack / dismiss behavior only.
 */
enum class AlbumListNavigationEntry {
    /** Home album preview. */
    HOME_PREVIEW,

    /** All Albums list. */
    ALL_ALBUMS_LIST,
}
