/*
 * Holds the search conditions as optional slots and never filters anything itself.
 * activeDimensionCount and isEmpty read the same slots with slightly different rules:
 * requiresLivePhoto = false makes isEmpty false while the count stays 0, and contentMatchForChip
 * affects neither.
 */
package com.sysatra.feature.timeline

/**
 * 结构谓词：本类型本身不执行过滤。
 */
data class SearchPredicate(
    val dateRangeMillis: LongRange? = null,
    val requiresLivePhoto: Boolean? = null,
    val personQuery: String? = null,
    /** 自然语言地名子串。 */
    val placeQuery: String? = null,
    val contentDimensionIds: List<String>? = null,
    val contentMatchForChip: Boolean = false,
    val minimumFaceCount: Int? = null,
    val maximumFaceCount: Int? = null,
    /** CLIP 文本编码用查询串；谓词层仅携带。 */
    val clipQueryText: String? = null
) {
    /**
     * Counts the slots that are set. A null, blank or empty slot is not counted, and
     * requiresLivePhoto is counted only when it is true.
     */
    val activeDimensionCount: Int
        get() {
            var count = 0
            if (dateRangeMillis != null) count++
            if (requiresLivePhoto == true) count++
            if (!personQuery.isNullOrBlank()) count++
            if (!placeQuery.isNullOrBlank()) count++
            if (!contentDimensionIds.isNullOrEmpty()) count++
            if (minimumFaceCount != null) count++
            if (maximumFaceCount != null) count++
            if (!clipQueryText.isNullOrBlank()) count++
            return count
        }

    /**
     * This is true only when every slot is null, blank or empty. It lets the executor return its
     * input unchanged.
     */
    val isEmpty: Boolean
        get() = dateRangeMillis == null &&
            requiresLivePhoto == null &&
            personQuery.isNullOrBlank() &&
            placeQuery.isNullOrBlank() &&
            contentDimensionIds.isNullOrEmpty() &&
            minimumFaceCount == null &&
            maximumFaceCount == null &&
            clipQueryText.isNullOrBlank()
}
