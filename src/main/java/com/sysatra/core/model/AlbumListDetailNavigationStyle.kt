package com.sysatra.core.model

/**
 * AlbumListNavigationPolicy picks one per entry; HOME_STACK means All Albums is dismissed first.
 */
enum class AlbumListDetailNavigationStyle {
    /** Album detail opened on the home stack. */
    HOME_STACK,

    /** Album detail opened on the All Albums stack. */
    ALL_ALBUMS_STACK,
}
