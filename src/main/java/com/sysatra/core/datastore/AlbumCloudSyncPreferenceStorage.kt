/*
 * Gives the file name that backs the album cloud sync preference store.
 */
package com.sysatra.core.datastore

internal object AlbumCloudSyncPreferenceStorage {
    const val fileName = "sysatra_album_cloud_sync"
}
