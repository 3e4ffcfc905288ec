/*
 * Finds photos that lack an index timestamp and decides whether indexing is needed. Each check
 * comes in two forms: one takes LocalAssetEntity maps, which reduce to indexedAt, and the other
 * takes indexedAt maps directly. A photo is unindexed when its id is missing from the map or maps
 * to a null timestamp.
 */
package com.sysatra.app.indexing

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.MediaPhotoItem

object LibraryIndexNeedsDetector {
    fun needsIndexWithEntities(
        photos: List<MediaPhotoItem>,
        indexedByMediaId: Map<Long, LocalAssetEntity>,
        completedMediaCount: Int,
    ): Boolean = needsIndexWithIndexedAt(
        photos = photos,
        indexedAtByMediaId = indexedByMediaId.mapValues { it.value.indexedAt },
        completedMediaCount = completedMediaCount,
    )

    fun needsIndexWithIndexedAt(
        photos: List<MediaPhotoItem>,
        indexedAtByMediaId: Map<Long, Long?>,
        completedMediaCount: Int,
    ): Boolean {
        if (photos.isEmpty()) return false
        // Example: three photos that all have timestamps, but with completedMediaCount 2, still
        // return true on the next line because the counts differ.
        if (photos.any { indexedAtByMediaId[it.id] == null }) return true
        return completedMediaCount != photos.size
    }

    fun unindexedPhotosWithEntities(
        photos: List<MediaPhotoItem>,
        indexedByMediaId: Map<Long, LocalAssetEntity>,
    ): List<MediaPhotoItem> =
        photos.filter { indexedByMediaId[it.id]?.indexedAt == null }

    fun unindexedPhotosWithIndexedAt(
        photos: List<MediaPhotoItem>,
        indexedAtByMediaId: Map<Long, Long?>,
    ): List<MediaPhotoItem> =
        photos.filter { indexedAtByMediaId[it.id] == null }

    fun isIncrementalRunWithEntities(
        photos: List<MediaPhotoItem>,
        indexedByMediaId: Map<Long, LocalAssetEntity>,
    ): Boolean {
        val unindexed = unindexedPhotosWithEntities(photos, indexedByMediaId)
        // True only for a partial gap, so both zero unindexed photos and all photos unindexed
        // return false.
        return unindexed.isNotEmpty() && unindexed.size < photos.size
    }

    fun isIncrementalRunWithIndexedAt(
        photos: List<MediaPhotoItem>,
        indexedAtByMediaId: Map<Long, Long?>,
    ): Boolean {
        val unindexed = unindexedPhotosWithIndexedAt(photos, indexedAtByMediaId)
        return unindexed.isNotEmpty() && unindexed.size < photos.size
    }
}
