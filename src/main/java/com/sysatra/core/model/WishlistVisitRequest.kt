/*
 * Serializable body for recording a wishlist visit, with source set to manual when the caller
 * gives none.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistVisitRequest(
    val source: String = "manual",
)
