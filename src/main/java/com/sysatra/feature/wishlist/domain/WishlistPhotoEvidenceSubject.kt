package com.sysatra.feature.wishlist.domain

/**
 * 一个被考察的地点，以及用于匹配照片的坐标锚点。
 */
internal data class WishlistPhotoEvidenceSubject(
    val poi: WishlistNamedPoi,
    val anchors: List<Pair<Double, Double>>
)
