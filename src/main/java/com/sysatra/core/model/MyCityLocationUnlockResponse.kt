/*
 * Serializable unlock result; every property has a default, so JSON that omits any key still
 * decodes.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityLocationUnlockResponse(
    val ok: Boolean = false,
    val unlocked: Boolean = false,
    val cityId: String = "",
    val source: String = "location",
    val created: Boolean = false,
)
