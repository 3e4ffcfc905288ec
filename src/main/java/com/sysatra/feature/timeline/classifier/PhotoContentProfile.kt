package com.sysatra.feature.timeline.classifier

import com.sysatra.feature.timeline.PhotoContentKind
import com.sysatra.feature.timeline.VisionSceneLabel

/**
 * Result of classifying one asset, merged into the stored entity by applyContentProfile.
 */
data class PhotoContentProfile(
    val contentKind: PhotoContentKind,
    val memoryScore: Double,
    val documentScore: Double,
    val shouldFold: Boolean,
    val foldConfidence: Double,
    val foldReasons: List<String>,
    val sceneMemoryScoreRaw: Double? = null,
    val sceneDocumentScoreRaw: Double? = null,
    val visionTopLabels: List<String> = emptyList(),
    val visionSceneLabels: List<VisionSceneLabel> = emptyList(),
    /** When false, preserve the stored classifier version and classify revision. */
    val commitClassifierVersion: Boolean = true,
)

/** Whether this kind folds by default, before per-asset locks and overrides. */
val PhotoContentKind.foldsByDefault: Boolean
    get() = when (this) {
        // Only these kinds stay unfolded. Any other kind, including a newly added one, folds.
        PhotoContentKind.MemoryPhoto,
        PhotoContentKind.Unknown,
        PhotoContentKind.Video,
        -> false
        else -> true
    }
