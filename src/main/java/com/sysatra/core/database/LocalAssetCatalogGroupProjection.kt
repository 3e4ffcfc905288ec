package com.sysatra.core.database

/** Burst and duplicate group ids of a media item. */
data class LocalAssetCatalogGroupProjection(
    val mediaId: Long,
    val burstGroupId: String? = null,
    val duplicateGroupId: String? = null
)
