package com.sysatra.feature.socialpublish.memoir.domain

/// 单行照片的采样结果：入选的照片引用，以及未入选照片的数量（显示为 `+N`）。
data class TimelinePosterRowPhotoPlan(
    val sampledRefs: List<String>,
    val overflowCount: Int,
)
