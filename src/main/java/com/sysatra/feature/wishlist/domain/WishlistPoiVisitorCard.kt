/*
 * Pairs one visitor image with an optional author, rating, comment, timestamp, time kind and
 * moderation hint; only the image is non-null.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPoiImageDto

data class WishlistPoiVisitorCard(
    val image: WishlistPoiImageDto,
    val authorName: String?,
    val rating: Double?,
    val comment: String?,
    val timeMillis: Long?,
    val timeKind: WishlistPoiVisitorTimeKind?,
    val moderation: WishlistPlaceModerationHint?,
)
