package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** 单条 POI 搜索提示 */
@Serializable
data class POISearchHint(
    val kind: String = "",
    val query: String = "",
    val title: String = "",
    val subtitle: String = "",
)
