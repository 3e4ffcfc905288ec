/*
 * Serializable request body pairing a phone number with the code to verify.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SmsVerifyRequest(val phone: String, val code: String)
