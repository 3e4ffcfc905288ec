package com.sysatra.core.database

/**
 * faceCount defaults to -1 rather than 0, so a defaulted row stays distinct from one with zero
 * faces; scores default to 0.0 and flags to false.
 */
data class LocalAssetRuleMatchProjection(
    val mediaId: Long,
    val dateTakenMillis: Long,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val faceCount: Int = -1,
    val contentKindRaw: String? = null,
    /** 文档分。 */
    val documentScore: Double = 0.0,
    val userHiddenAtMillis: Long? = null,
    val userMarkedAsPhoto: Boolean = false,
    val shouldFold: Boolean = false,
    val indexedAt: Long? = null,
    val width: Int = 0,
    val height: Int = 0,
    val printedAtMillis: Long? = null,
    val placeName: String? = null,
    val placeClusterDisplayName: String? = null,
    /** 服务端指纹 id。 */
    val serverFingerprintId: String? = null,
    /** 纪念意义分。 */
    val memoryScore: Double = 0.0,
    /** 视觉 top 标签（JSON 文本）。 */
    val visionTopLabelsJSON: String? = null
)
