package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** Rating and comment for a place; evidence defaults to null. */
@Serializable
data class WishlistPoiReviewWriteRequest(
    val rating: Double,
    val comment: String,
    val evidence: WishlistPoiEvidenceDto? = null,
)
