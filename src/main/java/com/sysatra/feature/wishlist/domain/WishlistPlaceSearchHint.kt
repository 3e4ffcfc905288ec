package com.sysatra.feature.wishlist.domain

/** 地点搜索提示：种类、查询词、标题与可选副标题。 */
data class WishlistPlaceSearchHint(
    val kind: String,
    val query: String,
    val title: String,
    val subtitle: String?,
)
