/*
 * Serializable payload with a required oss_key string and a client_asset_id that may be null.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistCoverUploadCompleteRequest(
    @SerialName("oss_key") val ossKey: String,
    @SerialName("client_asset_id") val clientAssetId: String?,
)
