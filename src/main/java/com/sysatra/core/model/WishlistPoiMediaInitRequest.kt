/*
 * Serializable request body that gives a size in bytes, written as "size_bytes", with optional
 * evidence that defaults to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPoiMediaInitRequest(
    @SerialName("size_bytes") val sizeBytes: Long,
    val evidence: WishlistPoiEvidenceDto? = null,
)
