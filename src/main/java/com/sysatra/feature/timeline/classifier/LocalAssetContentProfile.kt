/*
 * Copies a classifier result onto a stored asset row and returns a new entity; the receiver is
 * left unchanged. Scores, fold reasons and vision labels are always overwritten. The classifier
 * version and revision change only when the profile commits them. Content kind and fold state
 * change only when the user has not locked, overridden or marked the asset. A private helper turns
 * the fold reasons into JSON array text.
 */
package com.sysatra.feature.timeline.classifier

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.timeline.VisionSceneLabel
import com.sysatra.feature.timeline.VisionSceneLabelCodec

fun LocalAssetEntity.applyContentProfile(profile: PhotoContentProfile): LocalAssetEntity {
    val commitVersion = profile.commitClassifierVersion
    // If commitClassifierVersion is false, the stored version and revision are kept, so a partial
    // refresh does not mark the row as fully reclassified.
    val newVersion = if (commitVersion) {
        6
    } else {
        contentClassifierVersion
    }
    val newRevision = if (commitVersion) {
        "mlkit-v2"
    } else {
        classifyRevision
    }
    val base = copy(
        memoryScore = profile.memoryScore,
        documentScore = profile.documentScore,
        foldReasonsJSON = encodeStringList(profile.foldReasons),
        sceneMemoryScoreRaw = profile.sceneMemoryScoreRaw,
        sceneDocumentScoreRaw = profile.sceneDocumentScoreRaw,
        visionTopLabelsJSON = when {
            // Scored scene labels win. Bare top labels are wrapped with confidence 1.0. With
            // neither, the column is set to null, so stale labels are cleared.
            profile.visionSceneLabels.isNotEmpty() ->
                VisionSceneLabelCodec.encode(profile.visionSceneLabels)
            profile.visionTopLabels.isNotEmpty() ->
                VisionSceneLabelCodec.encode(
                    profile.visionTopLabels.map { VisionSceneLabel(it, 1.0) },
                )
            else -> null
        },
        contentClassifierVersion = newVersion,
        classifyRevision = newRevision,
    )
    // User locks and overrides keep the stored kind and fold state.
    if (userContentKindLocked || userOverrideRaw != null || userMarkedAsPhoto) {
        // Scores and labels above are still refreshed here; only shouldFold and contentKindRaw
        // keep their stored values.
        return base
    }
    return base.copy(
        shouldFold = profile.shouldFold,
        contentKindRaw = profile.contentKind.raw,
    )
}

private fun encodeStringList(values: List<String>): String? {
    // An empty list gives null, not "[]", so the column is cleared.
    if (values.isEmpty()) return null
    return buildString {
        append('[')
        values.forEachIndexed { index, value ->
            if (index > 0) append(',')
            append('"')
            // Backslashes are doubled before quotes are escaped; the other order would double the
            // backslashes added for quotes. Example: a"b becomes a\"b.
            append(value.replace("\\", "\\\\").replace("\"", "\\\""))
            append('"')
        }
        append(']')
    }
}
