/*
 * Guesses from the display name and URI alone whether a photo is a screen capture that should be
 * folded. Videos are never folded, and inferContentKind reuses the same guess so both answers stay
 * consistent.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.MediaPhotoItem

object FoldedPhotoHeuristic {
    fun inferShouldFold(item: MediaPhotoItem): Boolean {
        if (item.isVideo) return false
        // A null display name becomes empty, so only the URI test can match.
        val name = item.displayName?.lowercase().orEmpty()
        if (name.contains("screenshot") ||
            name.contains("screen_shot") ||
            name.contains("截屏")
        ) {
            return true
        }
        val lowerUri = item.uri.lowercase()
        if (lowerUri.contains("/screenshots/") || lowerUri.contains("/screenshot/")) return true
        return false
    }

    fun inferContentKind(item: MediaPhotoItem): PhotoContentKind {
        if (item.isVideo) return PhotoContentKind.Video
        if (inferShouldFold(item)) return PhotoContentKind.ScreenCapture
        return PhotoContentKind.Unknown
    }
}
