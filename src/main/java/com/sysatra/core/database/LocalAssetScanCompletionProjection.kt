package com.sysatra.core.database

/**
 * Only mediaId is required; every other field defaults to null, false or zero.
 */
data class LocalAssetScanCompletionProjection(
    val mediaId: Long,
    val duplicateGroupId: String? = null,
    val shouldFold: Boolean = false,
    val contentKindRaw: String? = null,
    val userMarkedAsPhoto: Boolean = false,
    val userOverrideRaw: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val printedAtMillis: Long? = null,
    val isBlurry: Boolean = false,
    val hasClosedEyes: Boolean = false,
)
