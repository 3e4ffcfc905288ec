/*
 * Holds one photo's scoring outcome (a fold rule hit, reasons, optional raw scene scores and
 * vision labels) and turns it into a PhotoContentProfile with those fields.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.feature.timeline.VisionSceneLabel

internal data class PhotoContentScoringResult(
    val hit: FoldRuleHit,
    val reasons: List<String>,
    val sceneMemoryScoreRaw: Double? = null,
    val sceneDocumentScoreRaw: Double? = null,
    val visionTopLabels: List<String> = emptyList(),
    val visionSceneLabels: List<VisionSceneLabel> = emptyList(),
) {
    fun toProfile(): PhotoContentProfile {
        // Folding applies if either the hit asks for it or its content kind folds by default, so
        // shouldFold false still folds for such kinds.
        val shouldFold = hit.shouldFold || hit.contentKind.foldsByDefault
        return PhotoContentProfile(
            contentKind = hit.contentKind,
            memoryScore = hit.memoryScore,
            documentScore = hit.documentScore,
            shouldFold = shouldFold,
            foldConfidence = hit.confidence,
            foldReasons = reasons,
            sceneMemoryScoreRaw = sceneMemoryScoreRaw,
            sceneDocumentScoreRaw = sceneDocumentScoreRaw,
            visionTopLabels = visionTopLabels,
            visionSceneLabels = visionSceneLabels,
        )
    }
}
