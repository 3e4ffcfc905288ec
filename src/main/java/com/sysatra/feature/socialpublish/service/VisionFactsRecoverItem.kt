/*
 * Pairs an image_sha256 string with optional VisionPhotoFacts; facts defaults to null, so JSON
 * that omits it still decodes.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionFactsRecoverItem(
    @SerialName("image_sha256") val imageSha256: String,
    val facts: VisionPhotoFacts? = null,
)
