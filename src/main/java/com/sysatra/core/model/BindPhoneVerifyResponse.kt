/*
 * Decodes the server's reply to a phone-binding verification from JSON with kotlinx.serialization.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The merge fields default to null, so replies lacking them still decode.
 */
@Serializable
data class BindPhoneVerifyResponse(
    val status: String,
    @SerialName("merge_token") val mergeToken: String? = null,
    @SerialName("existing_user") val existingUser: MergeUserSummaryDto? = null,
)
