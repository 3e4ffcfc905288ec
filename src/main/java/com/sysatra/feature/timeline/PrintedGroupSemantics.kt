package com.sysatra.feature.timeline

/**
 * Burst-group "effectively printed" semantics: a photo counts as printed when it
 * was printed itself or another photo of its burst group was.
 */
object PrintedGroupSemantics {

    /**
     * Compute once per photo list and pass the result to isEffectivelyPrinted for each photo.
     */
    fun printedBurstGroupIds(photos: List<TimelinePhoto>): Set<String> =
        photos
            .filter { it.printedAtMillis != null }
            .mapNotNull { it.burstGroupId?.takeIf(String::isNotEmpty) }
            .toSet()

    fun isEffectivelyPrinted(photo: TimelinePhoto, printedBurstGroupIds: Set<String>): Boolean {
        if (photo.printedAtMillis != null) return true
        // This uses the same isNotEmpty rule as printedBurstGroupIds so lookups match.
        val groupId = photo.burstGroupId?.takeIf { it.isNotEmpty() } ?: return false
        return groupId in printedBurstGroupIds
    }
}
