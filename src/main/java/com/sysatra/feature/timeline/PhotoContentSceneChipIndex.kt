/*
 * Counts, for each search dimension, the photos whose decoded vision labels match it, then keeps
 * dimensions that reach the minimum count as chips, sorted by count descending and then by name.
 * predicateForChip turns a chip id back into a search predicate for that one dimension.
 */
package com.sysatra.feature.timeline

/** Builds scene discovery chips from indexed vision labels, keeping concepts matched by ≥2 photos. */
object PhotoContentSceneChipIndex {
    const val ENABLED: Boolean = true

    fun buildChips(records: List<TimelinePhoto>): List<PhotoContentSceneChip> {
        val counts = mutableMapOf<String, Int>()
        for (photo in records) {
            val labels = VisionTopLabelsDecoder.decodeLabels(photo.visionTopLabelsJSON)
            // Photos with no decoded labels add to no count.
            if (labels.isEmpty()) continue
            for (dimension in PhotoContentSearchDimensions.all) {
                if (PhotoContentSearchDimensions.recordMatchesForChip(dimension, labels)) {
                    // One photo can raise several dimensions' counts, but each dimension at most
                    // once per photo.
                    counts[dimension.id] = (counts[dimension.id] ?: 0) + 1
                }
            }
        }
        return PhotoContentSearchDimensions.all
            .mapNotNull { dimension ->
                val count = counts[dimension.id] ?: 0
                // With the minimum of 2, a dimension matched by only one photo yields no chip.
                if (count < PhotoContentSearchConfig.SCENE_CHIP_MIN_PHOTO_COUNT) return@mapNotNull null
                PhotoContentSceneChip(id = dimension.id, displayName = dimension.displayName, photoCount = count)
            }
            .sortedWith(compareByDescending<PhotoContentSceneChip> { it.photoCount }.thenBy { it.displayName })
    }

    fun predicateForChip(id: String): SearchPredicate? {
        // An id that matches no dimension returns null.
        val dimension = PhotoContentSearchDimensions.all.find { it.id == id } ?: return null
        return SearchPredicate(contentDimensionIds = listOf(dimension.id), contentMatchForChip = true)
    }
}
