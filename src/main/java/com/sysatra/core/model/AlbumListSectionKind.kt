/*
 * The four section kinds that AlbumListSection groups its albums under.
 */
package com.sysatra.core.model

enum class AlbumListSectionKind {
    PINNED,
    FAMILY,
    FRIENDS,
    ONLY_ME,
}
