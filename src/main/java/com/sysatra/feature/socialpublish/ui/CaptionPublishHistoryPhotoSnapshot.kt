/*
 * Holds a session's ordered photo refs and the subset still available; missingCount is stored as
 * given, not derived from either list.
 */
package com.sysatra.feature.socialpublish.ui

data class CaptionPublishHistoryPhotoSnapshot(
    val orderedRefs: List<String> = emptyList(),
    val availableRefs: List<String> = emptyList(),
    val missingCount: Int = 0
) {
    val totalCount: Int get() = orderedRefs.size
    val availableCount: Int get() = availableRefs.size
}
