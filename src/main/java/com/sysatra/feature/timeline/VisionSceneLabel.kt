package com.sysatra.feature.timeline

/** 带模型置信度的视觉场景标签；遗留字符串数组解码时置信度补 1.0。 */
data class VisionSceneLabel(
    val id: String,
    val confidence: Double,
)
