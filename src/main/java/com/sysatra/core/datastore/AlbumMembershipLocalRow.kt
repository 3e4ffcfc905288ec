/*
 * Holds one asset's membership in an album as a serializable row, keeping sync state as a raw
 * string that is parsed on read and treating each media timestamp's presence as its sync flag.
 */
package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import kotlinx.serialization.Serializable

@Serializable
data class AlbumMembershipLocalRow(
    val albumId: String,
    val localAssetId: String,
    val fingerprintId: String = "",
    val syncState: String = AlbumMembershipSyncState.Synced.raw,
    val shareImageSyncedAtMillis: Long? = null,
    val shareVideoSyncedAtMillis: Long? = null,
    val liveMotionSyncedAtMillis: Long? = null,
    val visibilityRaw: String = "",
    val uploadedBy: String = "",
    val addedSequence: Long = 0,
    val updatedAtMillis: Long = 0
) {
    /**
     * Parses on every access, so the stored string stays as it was written.
     */
    val parsedSyncState: AlbumMembershipSyncState
        get() = AlbumMembershipSyncState.fromRaw(syncState)

    /**
     * Only null means unsynced, so a timestamp of 0 still counts as synced.
     */
    val isShareImageSynced: Boolean
        get() = shareImageSyncedAtMillis != null

    val isShareVideoSynced: Boolean
        get() = shareVideoSyncedAtMillis != null

    val isLiveMotionSynced: Boolean
        get() = liveMotionSyncedAtMillis != null
}
