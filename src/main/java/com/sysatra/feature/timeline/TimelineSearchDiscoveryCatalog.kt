/*
 * Builds the person and place suggestion pills for the search discovery area, and formats the
 * photo counts shown on them. Person pills come from a person index and keep its group order.
 * Place pills are built by counting the first word of each photo's locality text through
 * discoveryPlaceLabel, then ranking those words. Both paths produce TimelineSearchDiscoveryItem
 * values. compactPhotoCount and browseChipLabel turn a count into a short chip label.
 */
package com.sysatra.feature.timeline

import kotlin.math.floor
import kotlin.math.round

object TimelineSearchDiscoveryCatalog {
    const val MAX_PERSON_ITEMS = 6
    const val MAX_PLACE_ITEMS = 6
    const val PILL_SPACING_DP = 8
    const val MINIMUM_PILL_HEIGHT_DP = 44
    const val PILL_HORIZONTAL_PADDING_DP = 14
const val HORIZONTAL_SCROLL_PEEK_TRAILING_DP = 28
    private const val MIN_PLACE_CHARS = 2
    private const val MAX_PLACE_CHARS = 24
    private const val MIN_PLACE_PHOTO_COUNT = 2
    private const val COMPACT_COUNT_THRESHOLD = 1000
    private const val COMPACT_COUNT_LARGE_THRESHOLD = 10000

    /**
     * Blank names are dropped before take, so the limit counts only named groups. A group whose
     * clusterId has no entry in mediaIdsByClusterId gets a photo count of 0.
     */
    fun personItems(
        personIndex: TimelinePersonSearchIndex,
        limit: Int = MAX_PERSON_ITEMS,
    ): List<TimelineSearchDiscoveryItem> = personIndex.namedGroups.asSequence()
        .filter { it.displayName.isNotBlank() }
        .take(limit)
        .map { group ->
            TimelineSearchDiscoveryItem(
                id = "person:${group.displayName.lowercase()}",
                title = group.displayName,
                photoCount = personIndex.mediaIdsByClusterId[group.clusterId]?.size ?: 0,
                searchQuery = group.displayName,
            )
        }
        .toList()

    fun placeItems(
        localityByPhotoId: Map<Long, String>,
        limit: Int = MAX_PLACE_ITEMS,
    ): List<TimelineSearchDiscoveryItem> {
        // Keyed by the lowercased label so that different spellings merge. Each value holds the
        // most recently seen spelling and its running count, and the map keeps first-seen order.
        val counts = LinkedHashMap<String, Pair<String, Int>>()
        localityByPhotoId.values.forEach { locality ->
            val label = discoveryPlaceLabel(locality) ?: return@forEach
            val key = label.lowercase()
            val current = counts[key]?.second ?: 0
            counts[key] = label to current + 1
        }
        // Places backed by only one photo are dropped. Ties on count are broken by the label's
        // case-sensitive string order, so for example three for "Paris" and three for "Lyon"
        // yields Lyon first.
        return counts.values
            .filter { it.second >= MIN_PLACE_PHOTO_COUNT }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first })
            .take(limit)
            .map { (label, count) ->
                TimelineSearchDiscoveryItem(
                    id = "place:${label.lowercase()}",
                    title = label,
                    photoCount = count,
                    searchQuery = label,
                )
            }
    }

    /**
     * Counts under 1000 stay exact. For example, 12345 floors to "12k+". 1250 becomes 12.5 tenths
     * and rounds to 12, giving "1.2k". 2000 gives "2k", and 9960 rounds up to "10k".
     */
    fun compactPhotoCount(count: Int): String = when {
        count < COMPACT_COUNT_THRESHOLD -> count.toString()
        count >= COMPACT_COUNT_LARGE_THRESHOLD -> "${floor(count / 1000.0).toInt()}k+"
        else -> {
            // Tenths of a thousand, rounded half-even.
            val tenths = round(count / 1000.0 * 10.0)
            if (tenths % 10.0 == 0.0) "${(tenths / 10.0).toInt()}k" else "${tenths / 10.0}k"
        }
    }

    fun browseChipLabel(name: String, photoCount: Int): String = if (photoCount <= 0) {
        name
    } else {
        "$name · ${compactPhotoCount(photoCount)}"
    }

    /**
     * Keeps only the first whitespace-separated word of the trimmed text, so "  Paris 8e " yields
     * "Paris". Text that is empty, or whose first word is shorter than 2 or longer than 24
     * characters, gives null.
     */
    fun discoveryPlaceLabel(placeSearchText: String): String? {
        val normalized = placeSearchText.trim().takeIf { it.isNotEmpty() } ?: return null
        val firstSegment = normalized.split(Regex("\\s+"), limit = 2).first()
        if (firstSegment.length !in MIN_PLACE_CHARS..MAX_PLACE_CHARS) return null
        return firstSegment
    }
}
