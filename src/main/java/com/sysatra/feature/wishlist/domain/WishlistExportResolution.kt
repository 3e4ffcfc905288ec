package com.sysatra.feature.wishlist.domain

/** 某城市的最终导出照片 ID 列表及封面 ID */
data class WishlistExportResolution(
    val exportIds: List<String>,
    val coverId: String?
)
