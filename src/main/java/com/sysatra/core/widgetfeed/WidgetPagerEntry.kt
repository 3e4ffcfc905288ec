package com.sysatra.core.widgetfeed

import kotlinx.serialization.Serializable

/** One pager slot. */
@Serializable
data class WidgetPagerEntry(
    val index: Int,
    val topFingerprint: String,
)
