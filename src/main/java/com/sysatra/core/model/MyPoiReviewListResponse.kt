/*
 * Serializable list of MyPoiReviewDto items plus a total, defaulting to an empty list and zero.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyPoiReviewListResponse(
    val items: List<MyPoiReviewDto> = emptyList(),
    val total: Int = 0
)
