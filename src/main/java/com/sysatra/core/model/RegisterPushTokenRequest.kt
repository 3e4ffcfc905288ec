/*
 * Serializable request body that registers a device's push token, sending deviceId and
 * pushProvider under snake_case JSON keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterPushTokenRequest(
    @SerialName("device_id") val deviceId: String,
    val platform: String,
    @SerialName("push_provider") val pushProvider: String,
    val token: String,
)
