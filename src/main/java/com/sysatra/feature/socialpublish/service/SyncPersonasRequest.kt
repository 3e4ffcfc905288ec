/*
 * Serializable wrapper carrying a list of persona creation requests.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

@Serializable
data class SyncPersonasRequest(
    val personas: List<CreatePersonaRequest>
)
