/*
 * Names the device and push provider whose push token should be deleted.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeletePushTokenRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("push_provider") val pushProvider: String,
)
