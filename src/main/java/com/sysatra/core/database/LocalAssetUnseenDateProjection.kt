package com.sysatra.core.database

/**
 * Narrow row; indexedAt defaults to null when the query omits it.
 */
data class LocalAssetUnseenDateProjection(
    val mediaId: Long,
    val indexedAt: Long? = null,
    val dateTakenMillis: Long,
)
