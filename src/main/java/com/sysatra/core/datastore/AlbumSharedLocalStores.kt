/*
 * Keeps album membership rows consistent for cloud sync and for local storage. The first function
 * filters which albums' rows may be uploaded. The second re-points rows whose local asset has gone
 * to a live asset with the same fingerprint, editing the caller's list in place.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.model.AlbumPoliciesDefaults

internal val Context.albumSharedCacheDataStore by preferencesDataStore(name = "sysatra_album_shared_cache")

/**
 * 个人空间关闭时不向云端写入；与 [com.sysatra.core.model.AlbumPoliciesDefaults.Visibility.isSharedWithOthers] 一致。
 */
fun filterMembershipRowsForCloudSync(
    byAlbum: Map<String, List<AlbumMembershipReconcileRow>>,
    visibilityByAlbumId: Map<String, String>,
    cloudSyncEnabled: Boolean,
    grantParticipantAlbumIds: Set<String> = emptySet(),
): Map<String, List<AlbumMembershipReconcileRow>> {
    // When cloud sync is on, the map is returned as the same instance, unfiltered; an empty map is
    // also returned unchanged.
    if (cloudSyncEnabled || byAlbum.isEmpty()) return byAlbum
    return byAlbum.filter { (aid, _) ->
        val vis = visibilityByAlbumId[aid].orEmpty()
        // With sync off, an album's rows survive only if its visibility counts as shared with
        // others or its id is in grantParticipantAlbumIds.
        AlbumPoliciesDefaults.Visibility.isSharedWithOthers(vis) ||
            aid in grantParticipantAlbumIds
    }
}

/**
 * 将本相册中本地资源已失效的行按指纹改绑到仍存在的本地 id；已存在的本地 id 不重复添加。
 * 返回改绑（含去重丢弃）的行数。
 */
fun rebindDeadMembershipRows(
    rows: MutableList<AlbumMembershipLocalRow>,
    albumId: String,
    aliveLocalAssetIds: Set<String>,
    aliveLocalIdByFingerprint: Map<String, String>,
): Int {
    if (albumId.isBlank() || rows.isEmpty() || aliveLocalIdByFingerprint.isEmpty()) return 0
    var rebinds = 0
    // Seeded with this album's still-live local ids so that a rebound row never duplicates an
    // existing member.
    val seenLocalIdsInAlbum = rows
        .asSequence()
        .filter { it.albumId == albumId && it.localAssetId in aliveLocalAssetIds }
        .map { it.localAssetId }
        .toMutableSet()
    val rebound = ArrayList<AlbumMembershipLocalRow>(rows.size)
    for (row in rows) {
        if (row.albumId != albumId) {
            rebound.add(row)
            continue
        }
        if (row.localAssetId.isNotBlank() && row.localAssetId in aliveLocalAssetIds) {
            rebound.add(row)
            continue
        }
        val fingerprint = row.fingerprintId.takeIf { it.isNotBlank() }
        val newLocal = fingerprint?.let { aliveLocalIdByFingerprint[it] }
        // Rows with no fingerprint, or whose fingerprint has no live local id, are kept as they
        // are.
        if (newLocal == null || newLocal.isBlank()) {
            rebound.add(row)
            continue
        }
        // The count includes rows dropped as duplicates: two dead rows with fingerprint F mapping
        // to live id L (not yet in the album) give one row with L, one dropped row, and a result
        // of 2.
        rebinds++
        if (newLocal !in seenLocalIdsInAlbum) {
            rebound.add(row.copy(localAssetId = newLocal))
            seenLocalIdsInAlbum.add(newLocal)
        }
    }
    // The caller's list is only rewritten when something changed, so a zero result leaves it
    // untouched.
    if (rebinds > 0) {
        rows.clear()
        rows.addAll(rebound)
    }
    return rebinds
}
