package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/** List of albums available to the widget. */
@Serializable
data class WidgetAlbumIndex(val albums: List<WidgetAlbumIndexEntry>)
