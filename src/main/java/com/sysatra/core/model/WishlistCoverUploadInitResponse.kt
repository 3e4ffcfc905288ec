package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where to PUT the cover bytes, and the ossKey that upload-complete names afterwards.
 */
@Serializable
data class WishlistCoverUploadInitResponse(
    @SerialName("oss_key") val ossKey: String,
    @SerialName("upload_url") val uploadUrl: String,
    val headers: Map<String, String> = emptyMap(),
)
