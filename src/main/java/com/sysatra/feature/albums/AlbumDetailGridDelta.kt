/*
 * Describes the change between two photo lists keyed by fingerprint id. compute splits next into
 * new and changed items and collects fingerprints that disappeared; both appliers read isEmpty and
 * requiresFullReplace to choose their path.
 */
package com.sysatra.feature.albums

/** 相册详情网格的单次展示态变更集。 */
data class AlbumDetailGridDelta(
    val inserted: List<AlbumDetailPhotoItem> = emptyList(),
    val updated: List<AlbumDetailPhotoItem> = emptyList(),
    val removedFingerprintIds: Set<String> = emptySet(),
) {
    /**
     * An empty delta makes both appliers return their current list unchanged.
     */
    val isEmpty: Boolean
        get() = inserted.isEmpty() && updated.isEmpty() && removedFingerprintIds.isEmpty()

    /** 删除项超过阈值时退回整表替换。 */
    val requiresFullReplace: Boolean
        get() = removedFingerprintIds.size > FULL_REPLACE_REMOVAL_THRESHOLD

    companion object {
        /**
         * With 513 removals requiresFullReplace is true; at exactly 512 the normal patch path is
         * still used.
         */
        private const val FULL_REPLACE_REMOVAL_THRESHOLD = 512

        fun compute(
            previous: List<AlbumDetailPhotoItem>,
            next: List<AlbumDetailPhotoItem>,
        ): AlbumDetailGridDelta {
            // When previous is empty, all of next counts as inserted and nothing is updated or
            // removed.
            if (previous.isEmpty()) return AlbumDetailGridDelta(inserted = next)
            // associateBy keeps the last item when a fingerprint appears more than once.
            val previousById = previous.associateBy { it.fingerprintId }
            val nextById = next.associateBy { it.fingerprintId }
            val removed = previousById.keys - nextById.keys
            val inserted = next.filter { it.fingerprintId !in previousById }
            val updated = next.filter { item ->
                val before = previousById[item.fingerprintId] ?: return@filter false
                before != item
            }
            return AlbumDetailGridDelta(
                inserted = inserted,
                updated = updated,
                removedFingerprintIds = removed,
            )
        }
    }
}
