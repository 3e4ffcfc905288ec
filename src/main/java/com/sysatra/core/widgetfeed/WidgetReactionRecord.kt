package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/**
 * One reaction record for a photo in an album.
 *
 * [timestamp] is Unix epoch seconds. [remove] defaults to false.
 */
@Serializable
data class WidgetReactionRecord(
    val albumId: String,
    val photoId: String,
    val presetCode: String,
    val timestamp: Double,
    val remove: Boolean = false,
)
