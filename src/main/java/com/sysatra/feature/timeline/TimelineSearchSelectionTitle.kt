/*
 * Counts selected items as photos or videos from their isVideo flags and picks which title shape
 * fits the selection.
 */
package com.sysatra.feature.timeline

object TimelineSearchSelectionTitle {
    sealed class Kind {
        data class Mixed(val photos: Int, val videos: Int) : Kind()
        data class Photos(val count: Int) : Kind()
        data class Videos(val count: Int) : Kind()
    }

    fun kind(isVideo: Iterable<Boolean>): Kind {
        var photos = 0
        var videos = 0
        isVideo.forEach { v -> if (v) videos++ else photos++ }
        // Example: flags true, false, true give Mixed(1 photo, 2 videos); all true gives Videos;
        // an empty list gives Photos(0).
        return when {
            videos > 0 && photos == 0 -> Kind.Videos(videos)
            videos > 0 -> Kind.Mixed(photos, videos)
            else -> Kind.Photos(photos)
        }
    }
}
