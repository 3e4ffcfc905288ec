/*
 * Describes a model pack as a kotlinx-serialized record that maps snake_case JSON keys to
 * properties.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only packId, platform and format have no defaults, so decoding throws if any of them is missing;
 * the other fields fall back to their defaults.
 */
@Serializable
data class ModelPack(
    @SerialName("pack_id") val packId: String,
    val platform: String,
    val format: String,
    @SerialName("min_app_version") val minAppVersion: String = "",
    @SerialName("min_os_version") val minOsVersion: String = "",
    val models: List<ModelPackModel> = emptyList(),
    val files: List<ModelPackFile> = emptyList(),
    val signature: ModelPackSignature = ModelPackSignature(),
)
