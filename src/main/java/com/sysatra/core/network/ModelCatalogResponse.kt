/*
 * Serializable catalog payload whose missing packs field decodes as an empty list.
 */
package com.sysatra.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class ModelCatalogResponse(val packs: List<ModelPack> = emptyList())
