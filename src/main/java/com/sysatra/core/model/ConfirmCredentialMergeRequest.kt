/*
 * Serializable request body that pairs a merge token, keyed merge_token in the payload, with an
 * action string.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ConfirmCredentialMergeRequest(
    @SerialName("merge_token") val mergeToken: String,
    val action: String,
)
