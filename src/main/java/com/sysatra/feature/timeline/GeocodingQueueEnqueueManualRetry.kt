/*
 * Re-enqueues, at low priority, only the media ids whose stored asset exists and passes the
 * manual-retry check.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.getByMediaIdsSafe

internal suspend fun GeocodingQueue.enqueueManualRetry(mediaIds: Collection<Long>) {
    val retriableIds = buildList {
        mediaIds.forEach { id ->
            val entity = database.localAssetDao().getByMediaIdsSafe(listOf(id)).firstOrNull() ?: return@forEach
            if (clusters.allowManualRetry(entity)) add(id)
        }
    }
    if (retriableIds.isNotEmpty()) {
        enqueueLowPriorityPending(retriableIds, true)
    }
}
