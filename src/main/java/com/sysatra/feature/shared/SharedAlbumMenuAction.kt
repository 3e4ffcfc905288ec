/*
 * Lists three shared-album menu choices and is marked deprecated at warning level.
 */
package com.sysatra.feature.shared

@Deprecated("Menu actions moved to AlbumDetailScreen sharing/settings sheets.", level = DeprecationLevel.WARNING)
enum class SharedAlbumMenuAction {
    Invite,
    Leave,
    Settings,
}
