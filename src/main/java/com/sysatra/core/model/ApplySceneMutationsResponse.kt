/*
 * Serializable response with per-album mutation results and a push count, read and written under
 * the JSON key push_sent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplySceneMutationsResponse(
    val applied: List<SceneMutationAlbumResultDto>,
    @SerialName("push_sent")
    val pushSent: Int,
)
