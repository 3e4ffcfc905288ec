/*
 * Resolves, for one media item, whether the timeline folds it and what content kind it carries,
 * checking stored user choices and index results from an optional projection row before a
 * heuristic on the item itself; a null row goes straight to the heuristic.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetTimelineProjection
import com.sysatra.core.model.MediaPhotoItem

/**
 * Fold semantics.
 *
 * Decision priority:
 * 1. user markedAsPhoto
 * 2. user override keep
 * 3. user override fold
 * 4. indexed projection (indexedAt present)
 * 5. heuristic fallback
 */
object TimelineFoldSemantics {
    fun resolveShouldFold(entity: LocalAssetTimelineProjection?, item: MediaPhotoItem): Boolean {
        if (entity?.userMarkedAsPhoto == true) return false
        val override = entity?.userOverrideRaw
        if (override == "keep") return false
        if (override == "fold") return true
        // An indexed row wins even when its shouldFold is false, while a row without indexedAt
        // falls through to the heuristic.
        if (entity != null && entity.indexedAt != null) return entity.shouldFold
        return FoldedPhotoHeuristic.inferShouldFold(item)
    }

    fun resolveContentKind(entity: LocalAssetTimelineProjection?, item: MediaPhotoItem): PhotoContentKind {
        if (item.isVideo) return PhotoContentKind.Video
        // Video is settled first, and a content-kind lock counts only on an indexed row, where it
        // outranks markedAsPhoto and keep.
        if (entity?.userContentKindLocked == true && entity.indexedAt != null) {
            return entity.contentKindRaw?.let { PhotoContentKind.fromRaw(it) } ?: PhotoContentKind.Unknown
        }
        if (entity?.userMarkedAsPhoto == true) return PhotoContentKind.MemoryPhoto
        if (entity?.userOverrideRaw == "keep") return PhotoContentKind.MemoryPhoto
        if (entity != null && entity.indexedAt != null) {
            return entity.contentKindRaw?.let { PhotoContentKind.fromRaw(it) } ?: PhotoContentKind.Unknown
        }
        return FoldedPhotoHeuristic.inferContentKind(item)
    }
}
