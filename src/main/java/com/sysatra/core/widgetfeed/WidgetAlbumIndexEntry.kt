package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/** One album in a [WidgetAlbumIndex]. */
@Serializable
data class WidgetAlbumIndexEntry(
    val albumId: String,
    val name: String,
    val kind: WidgetAlbumKind,
)
