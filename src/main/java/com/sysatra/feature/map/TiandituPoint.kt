package com.sysatra.feature.map

/** 地图上的一个经纬度点。 */
data class TiandituPoint(
    val latitude: Double,
    val longitude: Double,
)
