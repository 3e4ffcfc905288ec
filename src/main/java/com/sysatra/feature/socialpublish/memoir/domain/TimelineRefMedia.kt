package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

/**
 * 时间轴引用的媒体摘要（视频与 Live Photo 判定）。
 */
@Serializable
data class TimelineRefMedia(
    val isVideo: Boolean,
    val durationSeconds: Double,
    val isLivePhoto: Boolean = false,
)
