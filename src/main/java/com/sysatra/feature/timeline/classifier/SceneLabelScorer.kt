/*
 * Turns raw scene-classifier label and confidence pairs into memory and document scores plus the
 * ranked list of kept labels. Labels are filtered by confidence, sorted, cut to the top ten and
 * lowercased, then checked against PhotoContentSceneLabels.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.feature.timeline.VisionSceneLabel
import java.util.Locale

object SceneLabelScorer {
    private const val MAX_TOP_LABELS = 10
    private const val MIN_CONFIDENCE = 0.2

    data class SceneScores(
        val memory: Double,
        val document: Double,
        val topLabels: List<String>,
        val topSceneLabels: List<VisionSceneLabel>,
    )

    fun score(labels: List<Pair<String, Float>>): SceneScores {
        val topLabels = mutableListOf<String>()
        val topSceneLabels = mutableListOf<VisionSceneLabel>()
        var memory = 0.0
        var document = 0.0

        labels
            .asSequence()
            .filter { it.second > MIN_CONFIDENCE }
            .sortedByDescending { it.second }
            .take(MAX_TOP_LABELS)
            .forEach { (identifier, confidence) ->
                val normalized = identifier.lowercase(Locale.ROOT)
                topLabels += normalized
                topSceneLabels += VisionSceneLabel(id = normalized, confidence = confidence.toDouble())
                if (PhotoContentSceneLabels.isMemorySceneIdentifier(normalized)) {
                    // Each score is the highest confidence among matching labels, not a sum. With
                    // memory labels at 0.9 and 0.4, memory is 0.9, and it stays 0.0 when nothing
                    // matches.
                    memory = maxOf(memory, confidence.toDouble())
                }
                if (PhotoContentSceneLabels.isDocumentSceneIdentifier(normalized)) {
                    document = maxOf(document, confidence.toDouble())
                }
            }

        return SceneScores(memory, document, topLabels, topSceneLabels)
    }
}
