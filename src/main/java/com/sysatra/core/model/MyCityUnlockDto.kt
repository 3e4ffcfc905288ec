/*
 * Serializable unlock record; when fields are absent, source defaults to "location" and createdAt
 * to a blank.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityUnlockDto(
    val source: String = "location",
    val createdAt: String = ""
)
