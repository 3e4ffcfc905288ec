/*
 * Carries one photo or video into wishlist export, matched to cities via cityQids and ordered by
 * takenAtMillis.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistExportPhoto(
    val id: String,
    val uri: String,
    val takenAtMillis: Long,
    val isVideo: Boolean,
    val cityQids: Set<String>,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
