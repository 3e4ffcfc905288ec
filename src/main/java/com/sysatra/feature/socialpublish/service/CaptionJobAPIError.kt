/*
 * Holds an API error's code and message, each empty when absent.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.Serializable

@Serializable
data class CaptionJobAPIError(
    val code: String = "",
    val message: String = "",
)
