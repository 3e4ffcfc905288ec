package com.sysatra.feature.widget

import android.net.Uri
import com.sysatra.core.widgetfeed.WidgetFeedEntry

/** 一次 Glance 渲染所需的数据。 */
data class WidgetFeedGlanceSnapshot(
    val appWidgetId: Int,
    val albumId: String,
    val albumName: String,
    val deepLink: String,
    val photo: WidgetFeedEntry?,
    /** provider content URI（RemoteViews 跨进程）；可能为 null。 */
    val thumbnailUri: Uri?,
    val pageIndex: Int = 0,
    val pageCount: Int = 0,
    val interactive: Boolean = false,
    val displayMaxPx: Int = WidgetThumbDecode.displayMaxPxCap,
    val widgetWidthDp: Float = 250f,
    val widgetHeightDp: Float = 250f,
)
