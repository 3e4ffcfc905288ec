package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** A body without "items" decodes to an empty list. */
@Serializable
data class WishlistPoiReviewListResponse(
    val items: List<WishlistPoiReviewDto> = emptyList(),
)
