package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单张照片的发帖分析事实。
 */
@Serializable
data class PhotoCaptionFacts(
    val index: Int,
    @SerialName("asset_ref")
    val assetRef: String,
    @SerialName("vision_source")
    val visionSource: String,
    val vision: VisionPhotoFacts? = null,
    val metadata: Map<String, String>? = null,
)
