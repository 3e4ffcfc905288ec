package com.sysatra.core.model

/**
 * Pure rules for which navigation "lane" album detail uses and whether All Albums must dismiss first.
 */
object AlbumListNavigationPolicy {

    /**
     * Each entry keeps detail on its own stack, so only HOME_PREVIEW makes shouldDismissAllAlbums
     * true. The when has no else branch, so a new entry won't compile until mapped here.
     */
    fun detailNavigationStyle(entry: AlbumListNavigationEntry): AlbumListDetailNavigationStyle =
        when (entry) {
            AlbumListNavigationEntry.HOME_PREVIEW -> AlbumListDetailNavigationStyle.HOME_STACK
            AlbumListNavigationEntry.ALL_ALBUMS_LIST -> AlbumListDetailNavigationStyle.ALL_ALBUMS_STACK
        }

    /**
     * True when album detail goes to the home stack, so All Albums has to be dismissed first.
     */
    fun shouldDismissAllAlbums(whenSelectingAlbumFrom: AlbumListNavigationEntry): Boolean =
        detailNavigationStyle(whenSelectingAlbumFrom) == AlbumListDetailNavigationStyle.HOME_STACK
}
