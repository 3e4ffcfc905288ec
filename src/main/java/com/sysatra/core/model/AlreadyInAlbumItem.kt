/*
 * Pairs a content fingerprint ID with a local asset ID for serialization.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to the default values.
 */
@Serializable
data class AlreadyInAlbumItem(
    @SerialName("content_fingerprint_id")
    val contentFingerprintId: String = "",
    @SerialName("local_asset_id")
    val localAssetId: String = "",
)
