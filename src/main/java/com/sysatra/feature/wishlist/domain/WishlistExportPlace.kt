package com.sysatra.feature.wishlist.domain

/** Minimal POI shape for export resolution. */
data class WishlistExportPlace(
    val poiId: String,
    val name: String,
    val scope: String,
    val cityQid: String,
    val kind: String = "",
)
