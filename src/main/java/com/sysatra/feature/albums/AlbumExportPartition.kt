/*
 * Sorts album photos in one pass into three ordered lists returned in a Result, placing each photo
 * in at most one of them. A known media id takes priority over everything else. Otherwise, a
 * non-blank fingerprint goes to the cached list or the needs-original list, depending on the
 * supplied set.
 */
package com.sysatra.feature.albums

/**
 * Splits an album's photos into on-device media ids, locally cached originals, and
 * fingerprints whose original is not available locally.
 */
object AlbumExportPartition {

    data class PhotoInput(
        val fingerprintId: String,
        /** The photo's on-device MediaStore id, if known. */
        val mediaId: Long?,
    )

    data class Result(
        val localMediaIds: List<Long>,
        val cachedFingerprintIds: List<String>,
        val needsOriginalFingerprintIds: List<String>,
    ) {
        val needsOriginalCount: Int get() = needsOriginalFingerprintIds.size
        val cachedOriginalCount: Int get() = cachedFingerprintIds.size
    }

    fun partition(
        photos: List<PhotoInput>,
        cachedFingerprints: Set<String> = emptySet(),
    ): Result {
        if (photos.isEmpty()) {
            return Result(emptyList(), emptyList(), emptyList())
        }

        // Sets drop repeated media ids and cached fingerprints but keep first-seen order, while
        // the needs-original list keeps duplicates.
        val localMediaIds = LinkedHashSet<Long>()
        val cachedFingerprintIds = LinkedHashSet<String>()
        val needsOriginal = ArrayList<String>()
        for (photo in photos) {
            when {
                photo.mediaId != null -> localMediaIds += photo.mediaId
                photo.fingerprintId.isNotBlank() &&
                    photo.fingerprintId in cachedFingerprints -> cachedFingerprintIds += photo.fingerprintId
                // A photo with a null media id and a blank fingerprint matches no branch and is
                // dropped.
                photo.fingerprintId.isNotBlank() -> needsOriginal += photo.fingerprintId
            }
        }

        return Result(
            localMediaIds = localMediaIds.toList(),
            cachedFingerprintIds = cachedFingerprintIds.toList(),
            needsOriginalFingerprintIds = needsOriginal,
        )
    }
}
