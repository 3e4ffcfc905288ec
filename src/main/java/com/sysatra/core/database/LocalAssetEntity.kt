package com.sysatra.core.database

/**
 * One row per media item. A fresh row counts as its own burst representative but not as a
 * duplicate representative. The generated equals and hashCode compare clipEmbedding and
 * colorFeatureBlob by array reference, not by content, so two rows holding equal bytes compare
 * unequal. copy() shares those arrays, so mutating one changes every copy.
 */
data class LocalAssetEntity(
    val mediaId: Long,
    val uri: String,

    val dateTakenMillis: Long,

    val exifHash: String = "",
    val pHash: String? = null,
    val clipEmbedding: ByteArray? = null,

    val duplicateGroupId: String? = null,
    val burstGroupId: String? = null,
    val burstRepresentative: Boolean = true,
    val userBurstDetached: Boolean = false,
    val userBurstRepresentativeOverride: Boolean = false,
    val duplicateRepresentative: Boolean = false,

    val latitude: Double? = null,
    val longitude: Double? = null,

    val indexedAt: Long? = null,

    val width: Int = 0,
    val height: Int = 0,

    val serverFingerprintId: String? = null,
    val serverSyncedAt: Long? = null,

    val shouldFold: Boolean = false,
    val contentKindRaw: String? = null,
    val userContentKindLocked: Boolean = false,
    val userMarkedAsPhoto: Boolean = false,
    val userOverrideRaw: String? = null,
    val memoryScore: Double = 0.0,
    val documentScore: Double = 0.0,
    val foldReasonsJSON: String? = null,
    val sceneMemoryScoreRaw: Double? = null,
    val sceneDocumentScoreRaw: Double? = null,
    val visionTopLabelsJSON: String? = null,
    val contentClassifierVersion: Int = 0,
    val classifyRevision: String? = null,

    val placeName: String? = null,

    val placeClusterDisplayName: String? = null,

    val userHiddenAtMillis: Long? = null,

    val printedAtMillis: Long? = null,
    val printOrderId: String? = null,
    val printSourceRaw: String? = null,

    // Face clustering
    val faceCount: Int = -1,           // -1 = not yet scanned
    val faceIndexVersion: Int = 0,
    val isBlurry: Boolean = false,
    val hasClosedEyes: Boolean = false,

    val isLivePhoto: Boolean = false,
    val isFavorite: Boolean = false,
    val colorFeatureBlob: ByteArray? = null,
    /** Media duration in milliseconds, 0 if unknown. */
    val durationMs: Long = 0,

    val placeMetadataFingerprint: String? = null,

    val placeMetadataConfirmedAt: Long? = null,

    val placeClusterId: String? = null,
)
