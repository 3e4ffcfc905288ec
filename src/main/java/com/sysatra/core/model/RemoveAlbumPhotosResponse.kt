package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** 移出相册的照片数；缺省为 0 */
@Serializable
data class RemoveAlbumPhotosResponse(
    val removed: Int = 0,
)
