/*
 * Answers two export-target questions: whether to persist the system album id, which is true only
 * for existing buckets, and which saved bucket to preselect.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.MediaStoreAlbumSummary

object AlbumExportTargetSelection {

    fun shouldPersistExportedSystemAlbumLocalId(target: AlbumExportTarget): Boolean =
        target is AlbumExportTarget.ExistingBucket

    fun resolveDefaultExistingBucketId(
        savedBucketId: String?,
        availableAlbums: List<MediaStoreAlbumSummary>
    ): String? {
        if (savedBucketId.isNullOrBlank()) return null
        // Returns null when the saved bucket no longer appears among the available albums.
        return availableAlbums.firstOrNull { it.bucketId == savedBucketId }?.bucketId
    }
}
