/*
 * Computes contributor share-upload progress from synced versus eligible rows, returning null when
 * no row is eligible.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumMembershipLocalRow
import com.sysatra.core.model.AlbumMembershipSyncState

/**
 * 从本地成员行计算贡献者共享进度（排除待移除行与给定的视频行）。
 */
object AlbumMembershipShareUploadCompute {

    fun contributorShareUploadProgress(
        rows: List<AlbumMembershipLocalRow>,
        videoLocalIds: Set<String> = emptySet(),
    ): AlbumShareUploadProgress? {
        // A row is eligible if it is not pending removal, not a listed video, and has a
        // fingerprint unless it is pending add; a synced share image or Synced state counts it as
        // done.
        val eligible = rows.filter { row ->
            row.parsedSyncState != AlbumMembershipSyncState.PendingRemove &&
                row.localAssetId !in videoLocalIds &&
                (row.fingerprintId.isNotBlank() || row.parsedSyncState == AlbumMembershipSyncState.PendingAdd)
        }
        if (eligible.isEmpty()) return null
        val synced = eligible.count { row ->
            row.isShareImageSynced || row.parsedSyncState == AlbumMembershipSyncState.Synced
        }
        return AlbumShareUploadProgress.fromSyncCounts(synced, eligible.size)
    }
}
