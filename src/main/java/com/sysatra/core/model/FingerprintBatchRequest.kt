package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 指纹批量请求体。
 * device_id / embedding_model 是顶层字段。
 */
@Serializable
data class FingerprintBatchRequest(
    @SerialName("device_id") val deviceId: String,
    /** 可省略；为 null 时默认不写入 */
    @SerialName("embedding_model") val embeddingModel: String? = null,
    val items: List<FingerprintBatchItemRequest>,
)
