/*
 * Holds the recent reactions for each photo, keyed by the album and photo ids joined with a pipe.
 */
package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

@Serializable
data class WidgetReactionLog(
    // key: "albumId|photoId"
    val byPhotoKey: Map<String, List<WidgetReaction>> = emptyMap(),
) {
    companion object {
        fun photoKey(albumId: String, photoId: String): String = "$albumId|$photoId"
    }
}
