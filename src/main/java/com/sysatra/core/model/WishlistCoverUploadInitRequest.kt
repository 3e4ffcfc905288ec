/*
 * Serializable payload carrying a byte count as size_bytes; as an Int it holds at most
 * 2,147,483,647.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistCoverUploadInitRequest(
    @SerialName("size_bytes") val sizeBytes: Int,
)
