/*
 * Serializable patch body with a required dissolved flag that has no default value.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PatchPresentationGroupRequest(
    val dissolved: Boolean,
)
