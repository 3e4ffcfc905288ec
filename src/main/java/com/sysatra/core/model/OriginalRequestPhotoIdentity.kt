/*
 * Builds the ids to look a photo up by: the photo id first, then the content fingerprint id.
 */
package com.sysatra.core.model

object OriginalRequestPhotoIdentity {

    fun lookupFingerprintIds(photoId: String, contentFingerprintId: String?): List<String> {
        // A null fingerprint becomes empty so the filter drops it, and distinct collapses equal
        // ids, e.g. ("a", "a") gives ["a"].
        val candidates = listOf(photoId, contentFingerprintId.orEmpty())
        return candidates
            .filter { it.isNotEmpty() }
            .distinct()
    }
}
