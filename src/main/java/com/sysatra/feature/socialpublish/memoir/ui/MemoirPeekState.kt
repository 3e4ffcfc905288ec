/*
 * Describes one media item by its uri, live-photo flag and optional pixel size.
 */
package com.sysatra.feature.socialpublish.memoir.ui

data class MemoirPeekState(
    val uri: String,
    val isLivePhoto: Boolean,
    /** 媒体像素尺寸；0 表示未知 */
    val width: Int = 0,
    val height: Int = 0,
)
