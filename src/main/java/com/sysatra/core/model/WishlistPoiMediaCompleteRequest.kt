/*
 * Serializable request body that names an object by its key, written as "oss_key", with optional
 * evidence that defaults to null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistPoiMediaCompleteRequest(
    @SerialName("oss_key") val ossKey: String,
    val evidence: WishlistPoiEvidenceDto? = null,
)
