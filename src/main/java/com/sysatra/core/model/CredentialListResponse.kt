/*
 * Serializable wrapper whose single list holds RemoteCredentialDto entries under the JSON key
 * credentials.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CredentialListResponse(
    val credentials: List<RemoteCredentialDto>,
)
