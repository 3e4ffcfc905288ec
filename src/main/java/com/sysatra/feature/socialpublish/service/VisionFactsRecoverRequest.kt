package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 图片事实分析反查请求体。
 *
 * @property imageSha256s 待反查的 image_sha256 列表。
 * @property promptVersion 本地预期的 prompt 版本号。
 */
@Serializable
public data class VisionFactsRecoverRequest(
    @SerialName("image_sha256s") val imageSha256s: List<String>,
    @SerialName("prompt_version") val promptVersion: Int,
)
