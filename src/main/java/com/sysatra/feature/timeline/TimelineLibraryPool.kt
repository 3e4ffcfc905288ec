package com.sysatra.feature.timeline

object TimelineLibraryPool {
    /**
     * Strips the `-folded` suffix from a grid group id; other ids pass through unchanged.
     */
    fun canonicalDuplicateGroupId(groupId: String): String {
        // Only one trailing suffix is removed: "a-folded-folded" becomes "a-folded".
        return if (groupId.endsWith(FOLDED_SUFFIX)) {
            groupId.dropLast(FOLDED_SUFFIX.length)
        } else {
            groupId
        }
    }

    private const val FOLDED_SUFFIX = "-folded"
}
