package com.sysatra.core.database

/**
 * indexedAt defaults to null when a checkpoint is built from mediaId alone.
 */
data class LocalAssetIndexCheckpoint(
    val mediaId: Long,
    val indexedAt: Long? = null,
)
