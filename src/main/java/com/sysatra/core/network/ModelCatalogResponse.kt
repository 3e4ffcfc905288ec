package com.sysatra.core.network

import kotlinx.serialization.Serializable

@Serializable
private data class ModelCatalogResponse(val packs: List<ModelPack> = emptyList())
