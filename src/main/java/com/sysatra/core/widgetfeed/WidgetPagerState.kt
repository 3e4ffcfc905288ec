package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/**
 * Pager state per album, keyed by album.
 */
@Serializable
data class WidgetPagerState(
    val byAlbum: Map<String, WidgetPagerEntry> = emptyMap(),
)
