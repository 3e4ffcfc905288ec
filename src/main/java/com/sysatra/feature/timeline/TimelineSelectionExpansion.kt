/*
 * Expands a timeline selection to whole groups: scene groups when the feature is enabled, then
 * duplicate groups through DuplicateGroupPoolAligner, in first-seen order.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.common.SceneGroupingFeature

internal object TimelineSelectionExpansion {

    /**
     * 场景分组开启时，勾选任一成员将同一分组（至少两张）的全部成员一并选中。
     */
    fun expandSceneSelection(selectedIds: Set<Long>, allPhotos: List<TimelinePhoto>): List<Long> {
        if (selectedIds.isEmpty()) return emptyList()
        // Overlapping groups would add IDs twice; the linked set drops repeats and keeps insertion
        // order.
        val out = LinkedHashSet<Long>()
        selectedIds.forEach { sid ->
            val photo = allPhotos.firstOrNull { it.id == sid } ?: return@forEach
            val gid = if (SceneGroupingFeature.isEnabled()) {
                photo.burstGroupId?.takeIf { it.isNotBlank() }
            } else {
                null
            }
            if (gid == null) {
                out.add(sid)
                return@forEach
            }
            val members = allPhotos.filter { it.burstGroupId == gid }
            // A group of one keeps just the selected ID; two or more add every member.
            if (members.size < 2) out.add(sid) else out.addAll(members.map { it.id })
        }
        return out.toList()
    }

    /** 场景成员展开 + 重复组池对齐之后的逻辑展示单元。 */
    fun expandDisplayUnits(selectedIds: Set<Long>, allPhotos: List<TimelinePhoto>): List<Long> {
        val sceneExpanded = expandSceneSelection(selectedIds, allPhotos)
        return DuplicateGroupPoolAligner.expandFromPhotos(sceneExpanded, allPhotos)
    }
}
