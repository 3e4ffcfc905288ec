/*
 * Serializable request body whose only field is a role string, keyed role.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SetAlbumGroupAccessRequest(
    val role: String,
)
