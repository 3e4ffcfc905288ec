package com.sysatra.feature.wishlist.domain

/**
 * 停留的地点/店。
 * [sourceKey] 是店的稳定来源键，为空白表示未识别。
 */
data class WishlistFootprintPlace(
    val sourceKey: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val poiId: String? = null,
    val address: String? = null,
    val type: String? = null,
    val city: String? = null,
) {
    /** 是否已识别（有非空白的稳定来源键）。 */
    val identified: Boolean get() = sourceKey.isNotBlank()
}
