package com.sysatra.core.datastore

import com.sysatra.core.model.AlbumMembershipSyncState
import javax.inject.Singleton

@Singleton
class AlbumMembershipLocalStore {

    /** Share + 画像として同期済みの行のうち、指定 localId に含まれるものを返す。 */
    suspend fun shareImageSyncedLocalIds(
        albumId: String,
        localIds: Collection<String>,
    ): Set<String> {
        // Empty input returns without reading the album's rows.
        if (localIds.isEmpty()) return emptySet()
        // Duplicate ids collapse, so each matching id appears once in the result.
        val want = localIds.toSet()
        return rowsFor(albumId)
            .filter { it.localAssetId in want && it.isShareImageSynced }
            .map { it.localAssetId }
            .toSet()
    }

    /** 指定 localId のうち、Synced 状態の membership を持つものを返す。 */
    suspend fun syncedMembershipLocalIds(
        albumId: String,
        localIds: Collection<String>,
    ): Set<String> {
        if (localIds.isEmpty()) return emptySet()
        val want = localIds.toSet()
        return rowsFor(albumId)
            .filter { it.localAssetId in want && it.parsedSyncState == AlbumMembershipSyncState.Synced }
            .map { it.localAssetId }
            .toSet()
    }

    /**
     * PendingAdd のうち、サーバーにすでに存在するアイテムを Synced へ昇格し、その件数を返す。
     * fingerprint が一致しない場合は localId からサーバー側の fingerprint を引く。
     */
    suspend fun healPendingAddsIfPresentOnServer(
        albumId: String,
        serverFingerprintIds: Set<String>,
        fingerprintByServerLocalId: Map<String, String>,
    ): Int {
        // Only PendingAdd rows are touched. Synced and PendingRemove rows are left as they are.
        val pending = rowsFor(albumId).filter { it.parsedSyncState == AlbumMembershipSyncState.PendingAdd }
        if (pending.isEmpty()) return 0
        var healed = 0
        for (row in pending) {
            // A blank fingerprint counts as missing, so the row falls through to the lookup by
            // localId instead of matching a blank server entry.
            val fp = row.fingerprintId.takeIf { it.isNotBlank() }
            if (fp != null && serverFingerprintIds.contains(fp)) {
                markSynced(albumId, row.localAssetId, fp)
                healed++
            } else if (fingerprintByServerLocalId[row.localAssetId] != null) {
                // The row is stored with the server's fingerprint, not its own. getValue cannot
                // throw here because the branch is entered only when the key maps to a non-null
                // value.
                markSynced(albumId, row.localAssetId, fingerprintByServerLocalId.getValue(row.localAssetId))
                healed++
            }
        }
        // This equals the number of markSynced calls made.
        return healed
    }

    /** PendingRemove 以外の membership 行。 */
    suspend fun visibleMembershipRows(albumId: String): List<AlbumMembershipLocalRow> =
        rowsFor(albumId).filter { it.parsedSyncState != AlbumMembershipSyncState.PendingRemove }

    /** 指定 localId のいずれかを含むアルバムIDの和集合（PendingRemove は除く）。空白の localId は無視する。 */
    suspend fun unionAlbumIdsForLocalIds(localAssetIds: Collection<String>): Set<String> {
        if (localAssetIds.isEmpty()) return emptySet()
        // If every id is blank, this returns before loading any rows.
        val want = localAssetIds.filter { it.isNotBlank() }.toSet()
        if (want.isEmpty()) return emptySet()
        return loadRows()
            .asSequence()
            .filter {
                it.localAssetId in want &&
                    it.parsedSyncState != AlbumMembershipSyncState.PendingRemove
            }
            .map { it.albumId }
            .toSet()
    }

    suspend fun visibleLocalIds(albumId: String): Set<String> =
        visibleMembershipRows(albumId).map { it.localAssetId }.toSet()

    /** 追加された順に端末IDを返し、重複は最初の方を残す。 */
    suspend fun visibleLocalIdsInAddedSequence(albumId: String): List<String> =
        visibleMembershipRows(albumId)
            .sortedWith(
                compareBy<AlbumMembershipLocalRow> { it.addedAtEpochMillis }
                    .thenBy { it.localAssetId },
            )
            .map { it.localAssetId }
            .distinct()
}
