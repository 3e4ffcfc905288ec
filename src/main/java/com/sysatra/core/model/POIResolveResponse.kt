package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** POI 解析响应 */
@Serializable
data class POIResolveResponse(
    val item: POISearchItem? = null,
)
