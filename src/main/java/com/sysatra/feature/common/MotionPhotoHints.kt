package com.sysatra.feature.common

/**
 * Recognition of motion photos from their display names or URIs.
 */
object MotionPhotoHints {

    /** Filename (case-insensitive) suggests a Google / Samsung motion-photo container. */
    fun fromDisplayName(displayName: String?): Boolean {
        // Trimming keeps leading spaces from defeating the prefix check.
        val n = displayName?.trim().orEmpty()
        if (n.isEmpty()) return false
        val u = n.uppercase()
        return u.startsWith("MVIMG") ||
            u.contains("_MP.") ||
            u.endsWith(".MP.JPG") ||
            u.endsWith(".MP.JPEG") ||
            u.endsWith(".MP.HEIC")
    }

    /**
     * Checks the whole string as a display name first, then the last path segment without its
     * query. Null/blank inputs are false.
     */
    fun fromUriOrDisplayName(uriOrName: String?): Boolean {
        if (uriOrName.isNullOrBlank()) return false
        if (fromDisplayName(uriOrName)) return true
        val interesting = uriOrName.substringAfterLast('/').substringBefore('?')
        return interesting != uriOrName && fromDisplayName(interesting)
    }
}
