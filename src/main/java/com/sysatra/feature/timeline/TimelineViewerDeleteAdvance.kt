/*
 * Computes the viewer's next photo id after a delete as a pure function of the snapshot list, the
 * current id and the deleted ids, with no shared state.
 */
package com.sysatra.feature.timeline

/**
 * 预览删除后：在阅览器快照中，从当前项（不在快照时取第一个已删除项）起先向后、再向前取最近的未删除项；
 * 整组删完返回 `null`。
 */
internal object TimelineViewerDeleteAdvance {
  fun nextPhotoId(
    viewerPhotos: List<TimelinePhoto>,
    currentPhotoId: Long,
    deletedIds: Collection<Long>,
  ): Long? {
    if (viewerPhotos.isEmpty()) return null
    val deleted = deletedIds.toSet()
    val currentIndex = viewerPhotos.indexOfFirst { it.id == currentPhotoId }
    // 当前项不在快照时，以第一个已删除项为起点；没有已删除项则直接取第一个未删除项。
    val idx = if (currentIndex >= 0) currentIndex else viewerPhotos.indexOfFirst { it.id in deleted }
    if (idx < 0) return viewerPhotos.firstOrNull { it.id !in deleted }?.id

    // Example: ids [1,2,3,4], current 3, deleted {3,4}: the forward scan meets only 4, so the
    // backward scan returns 2.
    for (i in (idx + 1) until viewerPhotos.size) {
      val p = viewerPhotos[i]
      if (p.id !in deleted) return p.id
    }
    for (i in idx - 1 downTo 0) {
      val p = viewerPhotos[i]
      if (p.id !in deleted) return p.id
    }
    return null
  }
}
