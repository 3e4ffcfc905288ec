/*
 * Serializable response for kotlinx.serialization that maps the snake_case keys batch_id and
 * credits_remaining onto a batch identifier, a list of per-photo facts and a remaining credit
 * count.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.VisionPhotoFacts
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class VisionDigestAPIResult(
    @SerialName("batch_id")
    val batchId: String,
    val photos: List<VisionPhotoFacts>,
    @SerialName("credits_remaining")
    val creditsRemaining: Int
)
