package com.sysatra.feature.wishlist.domain

/**
 * 一段路线折线：经过的坐标序列 + 是否以虚线绘制。
 */
data class WishlistFootprintRouteLeg(
    val points: List<Pair<Double, Double>>,
    val dashed: Boolean,
)
