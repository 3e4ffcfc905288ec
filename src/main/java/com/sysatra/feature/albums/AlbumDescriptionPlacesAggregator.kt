package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe

/**
 * Top-level place labels for a set of media (place cluster display name first, then the
 * head segment of `placeName`). Counts by frequency (desc).
 */
object AlbumDescriptionPlacesAggregator {

    private const val BATCH_SIZE = 200

    /** Single place label for a media row, or null when unknown/empty. */
    fun captionLocationLabel(entity: LocalAssetEntity): String? {
        entity.placeClusterDisplayName?.trim()?.let {
            if (it.isNotEmpty()) return it
        }
        val place = entity.placeName?.trim().orEmpty()
        if (place.isNotEmpty()) {
            val head = place.split('·').firstOrNull()?.trim()
            if (!head.isNullOrEmpty()) return head
        }
        return null
    }

    /** Aggregate raw place labels to distinct top places by frequency, ties kept in first-seen order. */
    fun aggregateNames(
        names: List<String>,
        limit: Int = 5,
        runes: Int = 20,
    ): List<String> {
        val counts = LinkedHashMap<String, Int>()
        for (raw in names) {
            val name = raw.trim()
            if (name.isEmpty()) continue
            counts[name] = (counts[name] ?: 0) + 1
        }
        return counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { counts.keys.indexOf(it.key) })
            .take(limit)
            .map { (name, _) ->
                if (name.length > runes) name.take(runes) else name
            }
    }

    /** Batch-load local rows for [mediaIds] and return top place labels. */
    suspend fun topPlaces(database: SysaTraDatabase, mediaIds: List<Long>): List<String> {
        if (mediaIds.isEmpty()) return emptyList()
        val entities = mediaIds.distinct().chunked(BATCH_SIZE).flatMap { chunk ->
            database.localAssetDao().getByMediaIdsSafe(chunk)
        }
        val labels = entities.mapNotNull { captionLocationLabel(it) }
        return aggregateNames(labels)
    }
}
