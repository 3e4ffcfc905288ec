/*
 * Turns a selection into the media IDs to delete locally, after scene and duplicate group
 * expansion.
 */
package com.sysatra.feature.timeline

internal object TimelineSelectionDeleteTargets {
    /**
     * 本地删除目标：展开后的展示单元中排除已隐藏项。
     * 混选仍保留未隐藏的项。
     */
    fun mediaIds(
        selectedIds: Set<Long>,
        photos: List<TimelinePhoto>,
    ): List<Long> {
        // An ID missing from photos gives null here, so the filter keeps it; only a true hidden
        // flag removes an ID.
        val byId = photos.associateBy { it.id }
        return TimelineSelectionExpansion.expandDisplayUnits(selectedIds, photos)
            .filter { byId[it]?.effectiveIsHidden != true }
    }
}
