/*
 * Serializable model entry listed in a pack, decoded from snake_case JSON keys, and checked
 * against required resources by ModelPackMatchCheck through matches.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelPackModel(
    @SerialName("model_id") val modelId: String,
    @SerialName("semantic_version") val semanticVersion: String,
    @SerialName("resource_version") val resourceVersion: String,
    @SerialName("interface_version") val interfaceVersion: String,
) {
    /**
     * Exact, case-sensitive equality on four strings, so one differing version field means the
     * resource is not covered.
     */
    fun matches(resource: ModelResource): Boolean =
        modelId == resource.modelId &&
            semanticVersion == resource.semanticVersion &&
            resourceVersion == resource.resourceVersion &&
            interfaceVersion == resource.interfaceVersion
}
