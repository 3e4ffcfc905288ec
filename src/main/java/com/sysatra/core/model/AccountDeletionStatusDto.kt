/*
 * Models the decoded JSON status of an account deletion request.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys; only state is required, others default to null.
 */
@Serializable
data class AccountDeletionStatusDto(
    val state: String,
    val mode: String? = null,
    @SerialName("requested_at") val requestedAt: String? = null,
    @SerialName("purge_after") val purgeAfter: String? = null,
    @SerialName("family_admin_name") val familyAdminName: String? = null
)
