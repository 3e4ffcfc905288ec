package com.sysatra.core.database

import androidx.room.ColumnInfo

/**
 * Media id with its server fingerprint id; the fingerprint is null until one is assigned.
 */
data class LocalAssetFingerprintIndex(
    val mediaId: Long,
    @ColumnInfo(name = "server_fingerprint_id") val serverFingerprintId: String?,
)
