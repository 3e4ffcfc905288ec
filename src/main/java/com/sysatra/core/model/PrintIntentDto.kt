/*
 * Carries one print intent through kotlinx JSON, mapping snake_case keys onto camelCase
 * properties.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing device_id or local_asset_id keys decode as null, while every other key must be present.
 */
@Serializable
public data class PrintIntentDto(
    val id: String,
    @SerialName("fingerprint_id") val fingerprintId: String,
    val sku: String,
    val quantity: Int,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("local_asset_id") val localAssetId: String? = null,
    @SerialName("created_by") val createdBy: String,
    @SerialName("created_at") val createdAt: String,
)
