package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 单条写入结果。
 */
@Serializable
data class FingerprintBatchItemResult(
    @SerialName("local_asset_id") val localAssetId: String,
    @SerialName("fingerprint_id") val fingerprintId: String,
)
