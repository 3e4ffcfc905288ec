/*
 * One outline chapter, serialized with kotlinx.serialization.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LongformChapterSpec(
    val id: String,
    val title: String,
    val summary: String? = null,
    @SerialName("image_asset_ids") val imageAssetIds: List<String>,
)
