package com.sysatra.feature.wishlist.domain

/** Source window for visit detection. [countryName] may be null. */
data class WishlistFootprintVisitSource(
    val id: String,
    val startMillis: Long,
    val endMillis: Long,
    val photoRefs: List<String>,
    val representativeRef: String,
    val countryName: String? = null,
)
