/*
 * Wraps a JSON object whose only field is the string state.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeletionCancelResponse(
    val state: String
)
