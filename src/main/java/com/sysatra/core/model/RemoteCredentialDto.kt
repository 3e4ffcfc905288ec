/*
 * Serializable record of one linked sign-in credential; JSON fields that are left out fall back to
 * the defaults below.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing is_primary decodes as false and a missing can_unbind as true, while linked_at and
 * last_used_at stay unparsed strings.
 */
@Serializable
data class RemoteCredentialDto(
    val provider: String,
    val display: String? = null,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("can_unbind") val canUnbind: Boolean = true,
    @SerialName("linked_at") val linkedAt: String? = null,
    @SerialName("last_used_at") val lastUsedAt: String? = null,
)
