package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Per-photo facts; multi-word fields use snake_case serial names. */
@Serializable
data class VisionPhotoFacts(
    var index: Int = 0,
    @SerialName("asset_ref") var assetRef: String? = null,
    var scene: String = "",
    var people: String = "",
    @SerialName("location_visual") var locationVisual: String = "",
    var action: String = "",
    @SerialName("visible_objects") var visibleObjects: String = "",
    var mood: String = "",
    var color: String = "",
    var style: String = "",
    var season: String = "",
    var narrative: String = "",
)
