package com.sysatra.feature.albums

import androidx.annotation.StringRes

/** 相册宫格副标题 spec。 */
data class AlbumGridSubtitleSpec(
    val photoCount: Int,
    @StringRes val extraRes: Int? = null,
    val extraArgs: List<Any> = emptyList(),
    val rollingOwned: Boolean = false,
)
