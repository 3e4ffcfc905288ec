/*
 * Serializable body of two required strings; decoding JSON that lacks either key throws, since
 * neither has a default.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionRequestBody(
    val confirmation: String,
    val mode: String
)
