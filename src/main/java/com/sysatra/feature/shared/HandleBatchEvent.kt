/*
 * Turns a batch-saved index event into a targeted drain: the saved media ids become local-id
 * strings, and drainNow runs for only those ids, skipping the charging and foreground check. Other
 * event types and empty batches are ignored.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.LibraryIndexBatchEvent
import kotlinx.coroutines.sync.withLock

internal suspend fun handleBatchEvent(
    coordinator: EventAlbumAutoCollectCoordinator,
    event: LibraryIndexBatchEvent,
) {
    if (event !is LibraryIndexBatchEvent.BatchSaved) return
    // Going through Long gives the decimal form used for local ids.
    val savedMediaIds = event.mediaIds.map { mediaId -> mediaId.toLong().toString() }.toSet()
    if (savedMediaIds.isEmpty()) return

    // The result of this check is not used; the drain below always runs.
    coordinator.mutex.withLock {
        coordinator.pending.intersects(savedMediaIds) ||
            coordinator.confirmedEnrollPendingByAlbum.values.any { albumIds ->
                albumIds.any { id -> id in savedMediaIds }
            }
    }

    coordinator.drainNow(savedMediaIds)
}
