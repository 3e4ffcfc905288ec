/*
 * Filters lifecycle batches down to the AI suggestion batches shown in the hub archive. The caller
 * must pass them newest first, because the first qualifying batch seen for an album is kept.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.AlbumLifecycleBatchEntity

/**
 * AI Hub archive: dismissed or currently hidden local AI batches whose live server album
 * still exists, at most one per album.
 */
internal object AlbumAiHubArchivePolicy {
    fun hubArchivedBatches(
        batchesNewestFirst: List<AlbumLifecycleBatchEntity>,
        liveAlbumIds: Set<String>,
        localIds: (AlbumLifecycleBatchEntity) -> List<String>,
        nowMillis: Long,
        contributorUserId: String? = null,
    ): List<AlbumLifecycleBatchEntity> {
        val seenAlbums = mutableSetOf<String>()
        return batchesNewestFirst.filter { batch ->
            if (batch.kindRaw != "ai_suggestion") return@filter false
            // A null or blank contributorUserId turns this filter off.
            if (!contributorUserId.isNullOrBlank() && batch.contributorUserId != contributorUserId) {
                return@filter false
            }
            // A batch is hidden if it was dismissed, or if hiddenUntilMillis is still after
            // nowMillis; a value equal to nowMillis no longer hides it.
            val hiddenFromHub = batch.dismissedAtMillis != null ||
                batch.hiddenUntilMillis.let { it != null && it > nowMillis }
            if (!hiddenFromHub || localIds(batch).isEmpty() || batch.albumId !in liveAlbumIds) {
                return@filter false
            }
            // add returns false when a newer batch already took the album, so older batches for
            // that album are dropped.
            if (!seenAlbums.add(batch.albumId)) return@filter false
            true
        }
    }
}
