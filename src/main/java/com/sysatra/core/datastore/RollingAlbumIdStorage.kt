/*
 * Names the file behind the rollingAlbumIdDataStore preferences store.
 */
package com.sysatra.core.datastore

internal object RollingAlbumIdStorage {
    const val fileName = "sysatra_rolling_album_id"
}
