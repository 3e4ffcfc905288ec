/*
 * Serializable request body carrying a batch of scene mutations to apply.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ApplySceneMutationsRequest(
    val mutations: List<SceneMutationItemDto>,
)
