package com.sysatra.feature.wishlist.domain

/** One stop in an AI-drafted wishlist. */
data class WishlistAiDraftStop(
    val sourceKey: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val kind: WishlistAiDraftStopKind,
    val address: String? = null,
    val type: String? = null,
    val blurb: String? = null,
    val city: String? = null,
    val province: String? = null,
    val clusterId: String? = null,
)
