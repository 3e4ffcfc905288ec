/*
 * Serializable reply of four strings, each defaulting to empty when missing from the decoded JSON.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityGuessLinkResponse(
    val urlLink: String = "",
    val path: String = "",
    val query: String = "",
    val cityId: String = "",
)
