/*
 * Serializable request holding one required body string, encoded under the key body.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackMessageRequest(
    val body: String,
)
