/*
 * Name of the preferences DataStore file that holds pinned album IDs.
 */
package com.sysatra.feature.albums

internal object AlbumPinnedStorage {
    const val fileName = "sysatra_album_pinned"
}
