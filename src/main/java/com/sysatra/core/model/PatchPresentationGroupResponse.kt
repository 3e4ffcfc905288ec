/*
 * Serializable patch result whose dissolved flag falls back to false when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PatchPresentationGroupResponse(
    val dissolved: Boolean = false,
)
