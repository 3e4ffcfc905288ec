/*
 * Models the decoded JSON reply to an account deletion request.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only state is required; missing keys decode as null.
 */
@Serializable
data class AccountDeletionRequestResponse(
    val state: String,
    val mode: String? = null,
    @SerialName("purge_after") val purgeAfter: String? = null,
    val message: String? = null
)
