/*
 * Serializable album snapshot for the widget feed: album details, deep link and photo entries.
 */
package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

@Serializable
data class WidgetFeedManifest(
    val schemaVersion: Int = 1,
    val albumId: String,
    val albumName: String,
    val albumKind: WidgetAlbumKind,
    val lastUpdatedAt: Double,
    val deepLink: String,
    val entries: List<WidgetFeedEntry>,
) {
    /**
     * Needs schema 1 and one or more entries.
     */
    val isReadable: Boolean
        get() = schemaVersion == 1 && entries.isNotEmpty()
}
