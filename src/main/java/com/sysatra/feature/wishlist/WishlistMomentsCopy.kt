package com.sysatra.feature.wishlist

/**
 * 拼图上的可读文案，作为像素绘制进图片。
 */
data class WishlistMomentsCopy(
    val title: String,
    val subtitle: String,
    val filterCaption: String? = null,
    val note: String?,
    val footer: String,
    val attribution: String,
    val unavailable: String,
    val qrCaption: String?,
)
