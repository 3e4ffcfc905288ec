/*
 * Re-uploads the album's membership rows whose local id is in the given list and counts successes.
 */
package com.sysatra.feature.shared

/**
 * 为给定本地资源重新上传 Family 指纹，返回成功上传的数量。
 */
internal suspend fun ensureFamilyFingerprintAfterSkipPutBlock(
    localIds: List<String>,
    drain: AlbumShareImageDrain,
    albumId: String,
): Int {
    // Drops blanks and merges duplicates, so ["a","a",""] becomes {"a"}.
    val ids = localIds.filter { it.isNotBlank() }.toSet()
    // Returns zero before querying the store when no usable id remains.
    if (ids.isEmpty()) return 0
    val rows = drain.membershipStore.rowsFor(albumId).filter { it.localAssetId in ids }
    if (rows.isEmpty()) return 0
    var uploaded = 0
    for (row in rows) {
        if (drain.uploadOne(albumId, row, true, true, false, false)) uploaded++
    }
    return uploaded
}
