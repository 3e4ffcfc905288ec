/*
 * Holds immutable state for paging through screenshots one at a time and marking some of them.
 * move and toggleKeep each return a new copy, and create builds the starting state.
 */
package com.sysatra.feature.timeline

data class ScreenshotCleanPreviewSession(
    val items: List<ScreenshotCleanItem>,
    val deselectedIds: Set<String>,
    val currentIndex: Int,
) {
    val count: Int get() = items.size

    val currentItem: ScreenshotCleanItem?
        get() = items.getOrNull(currentIndex)

    fun move(to: Int): ScreenshotCleanPreviewSession {
        if (items.isEmpty()) return this
        // For 5 items, move(9) gives index 4 and move(-1) gives 0. An empty list returns early
        // because coerceIn(0, -1) would throw.
        return copy(currentIndex = to.coerceIn(0, items.lastIndex))
    }

    fun toggleKeep(localId: String): ScreenshotCleanPreviewSession {
        // Unknown ids are ignored, so deselectedIds only ever holds ids of listed items.
        if (items.none { it.localId == localId }) return this
        val next = if (localId in deselectedIds) {
            deselectedIds - localId
        } else {
            deselectedIds + localId
        }
        return copy(deselectedIds = next)
    }

    companion object {
        fun create(
            items: List<ScreenshotCleanItem>,
            deselectedIds: Set<String> = emptySet(),
            initialId: String,
        ): ScreenshotCleanPreviewSession {
            val validIds = items.map(ScreenshotCleanItem::localId).toSet()
            // If initialId is missing, the session opens on the first item. With no items the
            // index is 0 and currentItem is null.
            val initialIndex = items.indexOfFirst { it.localId == initialId }.takeIf { it >= 0 } ?: 0
            return ScreenshotCleanPreviewSession(
                items = items,
                deselectedIds = deselectedIds.intersect(validIds),
                currentIndex = initialIndex,
            )
        }
    }
}
