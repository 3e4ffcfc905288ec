/*
 * Links one album to one local asset and fingerprint, serialized under the snake_case keys set by
 * SerialName.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumMembershipRowDto(
    @SerialName("album_id") val albumId: String,
    @SerialName("local_asset_id") val localAssetId: String,
    @SerialName("fingerprint_id") val fingerprintId: String,
)
