/*
 * Every row comes back as a copy rebuilt from its filtered ref lists and resealed with
 * preferredLanguages, and rows with no face refs are copied and resealed too.
 */
package com.sysatra.feature.socialpublish.memoir.domain

// Face-bearing photo refs are removed from each row's photo and display lists; [mediaByRef] entries for removed refs are dropped.
object TimelinePosterFaceExclusion {
    fun excludingFacePhotos(
        rows: List<MemoryTimelineAxisRow>,
        faceContainingIds: Set<String>,
        preferredLanguages: List<String>
    ): List<MemoryTimelineAxisRow> {
        // With an empty id set, the input list is returned as it is, and no row is copied or
        // resealed.
        if (faceContainingIds.isEmpty()) return rows
        return rows.map { row ->
            val stripped = row.photoRefs.filterNot { it in faceContainingIds }
            val strippedDisplay = row.displayPhotoRefs.filterNot { it in faceContainingIds }
            // Only refs dropped from photoRefs lose their media entry. With photos [a, b], display
            // [b, c] and faces {b, c}, removed is {b}, so c's media stays.
            val removedRefs = row.photoRefs.toSet() - stripped.toSet()
            val media = if (removedRefs.isEmpty()) row.mediaByRef else row.mediaByRef.filterKeys { it !in removedRefs }
            row.copy(
                photoRefs = stripped,
                displayPhotoRefs = strippedDisplay,
                mediaByRef = media
            ).sealed(preferredLanguages)
        }
    }
}
