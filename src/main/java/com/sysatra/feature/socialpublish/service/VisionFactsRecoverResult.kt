package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

/**
 * 图片事实分析反查结果。
 *
 * [items] 含服务器已有事实缓存的图，[missing] 是尚无缓存的图。
 */
@Serializable
public data class VisionFactsRecoverResult(
    val items: List<VisionFactsRecoverItem> = emptyList(),
    val missing: List<String> = emptyList(),
)
