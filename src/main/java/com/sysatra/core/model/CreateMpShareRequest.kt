/*
 * Serializable request body that sends a single invite token under the JSON key invite_token.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateMpShareRequest(@SerialName("invite_token") val inviteToken: String)
