/*
 * Produces the new list from the current list, a delta and a map of the latest photos by id. A
 * FullReload, or an empty current list, rebuilds the list from the map, newest first. Otherwise
 * the steps run in order: removed ids are dropped, updated ids are replaced in place, and inserted
 * ids are placed by date.
 */
package com.sysatra.feature.timeline

/** 在当前列表快照上应用 merge delta。 */
internal object TimelineSnapshotDeltaApplier {
    fun apply(
        current: List<TimelinePhoto>,
        delta: TimelineSnapshotDelta,
        nextById: Map<Long, TimelinePhoto>,
    ): List<TimelinePhoto> {
        if (delta.kind == TimelineSnapshotDelta.Kind.FullReload) {
            return nextById.values.sortedByDescending(TimelinePhoto::dateTakenMillis)
        }
        // An empty delta returns the same list instance it was given.
        if (delta.isEmpty) return current
        if (current.isEmpty()) {
            return nextById.values.sortedByDescending(TimelinePhoto::dateTakenMillis)
        }

        val removedIds = delta.removedIds.toSet()
        val updatedIds = delta.updatedIds.toSet()
        val insertIds = delta.insertedIds.toSet()

        val result = current
            .filterNot { it.id in removedIds }
            .map { photo ->
                if (photo.id in updatedIds) nextById[photo.id] ?: photo else photo
            }
            .toMutableList()

        for (id in insertIds) {
            // An inserted id that has no photo in the map is skipped silently.
            val photo = nextById[id] ?: continue
            insertSortedDescending(result, photo)
        }
        return result
    }

    private fun insertSortedDescending(target: MutableList<TimelinePhoto>, photo: TimelinePhoto) {
        if (target.any { it.id == photo.id }) return
        // Ties go after existing photos. For example, inserting a photo dated 5 into [9,5,3] gives
        // [9,5,5,3].
        val index = target.indexOfFirst { it.dateTakenMillis < photo.dateTakenMillis }
        if (index < 0) {
            target.add(photo)
        } else {
            target.add(index, photo)
        }
    }
}
