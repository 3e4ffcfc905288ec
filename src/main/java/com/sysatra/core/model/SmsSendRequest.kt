/*
 * Serializable request body carrying only the phone number for an SMS send.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SmsSendRequest(val phone: String)
