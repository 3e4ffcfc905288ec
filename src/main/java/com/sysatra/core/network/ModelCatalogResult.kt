/*
 * Catalog fetch outcome: packs split into trusted and untrusted, or a transport failure marked
 * retryable or not.
 */
package com.sysatra.core.network

sealed class ModelCatalogResult {
    data class Ok(
        val trusted: List<ModelPack>,
        val untrusted: List<ModelPack>,
    ) : ModelCatalogResult()

    data class Transport(val retryable: Boolean) : ModelCatalogResult()
}
