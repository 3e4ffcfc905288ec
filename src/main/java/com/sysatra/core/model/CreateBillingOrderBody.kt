/*
 * Describes the serializable body for creating a billing order; channel is the only field without
 * a default.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateBillingOrderBody(
    val sku: String? = null,
    val channel: String,
    val tier: String? = null,
    val period: String? = null,
    @SerialName("client_platform") val clientPlatform: String? = "android",
)
