/*
 * Describes one suggested face for a person, with its photo, source cluster, optional box and
 * score.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

data class AddMoreCandidate(
    val mediaId: Long,
    val sourceClusterId: String,
    val uri: String,
    val boundingBox: NormalizedFaceBox?,
    val score: Float,
    val highConfidence: Boolean,
) {
    /**
     * Recomputed on each read; a missing box uses 0f for both left and top.
     */
    val id: String
        get() = PersonPhotoRecall.candidateId(
            mediaId = mediaId,
            clusterId = sourceClusterId,
            bboxLeft = boundingBox?.left ?: 0f,
            bboxTop = boundingBox?.top ?: 0f,
        )
}
