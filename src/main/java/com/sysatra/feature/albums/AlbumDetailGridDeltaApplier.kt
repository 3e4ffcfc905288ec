/*
 * Applies an AlbumDetailGridDelta to photo item lists keyed by fingerprint id, using the same
 * order rules as the cell mapper. Survivors keep their order, updated and inserted items replace
 * in place or are appended, and inserted wins over updated.
 */
package com.sysatra.feature.albums

/** 将 [AlbumDetailGridDelta] 叠加到已有网格列表。 */
object AlbumDetailGridDeltaApplier {
    fun apply(
        current: List<AlbumDetailPhotoItem>,
        delta: AlbumDetailGridDelta,
    ): List<AlbumDetailPhotoItem> {
        if (delta.isEmpty) return current
        // With no current items, the result is just the inserted list; updates and removals are
        // not applied.
        if (current.isEmpty()) return delta.inserted
        if (delta.requiresFullReplace) {
            return rebuildFromDelta(current, delta)
        }
        val byId = LinkedHashMap<String, AlbumDetailPhotoItem>(current.size)
        for (photo in current) {
            if (photo.fingerprintId in delta.removedFingerprintIds) continue
            byId[photo.fingerprintId] = photo
        }
        for (photo in delta.updated) {
            byId[photo.fingerprintId] = photo
        }
        for (photo in delta.inserted) {
            byId[photo.fingerprintId] = photo
        }
        return byId.values.toList()
    }

    private fun rebuildFromDelta(
        current: List<AlbumDetailPhotoItem>,
        delta: AlbumDetailGridDelta,
    ): List<AlbumDetailPhotoItem> {
        // Clearing removals makes the nested apply take the patch path, so it cannot recurse; the
        // removed fingerprints are filtered out afterwards, including any that were also inserted.
        val base = apply(current, delta.copy(removedFingerprintIds = emptySet()))
        return base.filterNot { it.fingerprintId in delta.removedFingerprintIds }
    }
}
