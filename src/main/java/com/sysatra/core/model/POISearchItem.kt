package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 单条 POI 搜索结果 */
@Serializable
data class POISearchItem(
    val id: String,
    val name: String,
    val address: String? = null,
    @SerialName("lat") val latitude: Double,
    @SerialName("lng") val longitude: Double,
    @SerialName("distance_m") val distanceM: Int? = null,
    val type: String? = null,
    @SerialName("poi_id") val poiId: String = "",
)
