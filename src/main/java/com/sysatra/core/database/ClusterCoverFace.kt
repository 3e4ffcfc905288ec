package com.sysatra.core.database

/** Joined view of a cluster cover face + its media bbox. */
data class ClusterCoverFace(
    val clusterId: String,
    val mediaId: Long,
    val bboxLeft: Float,
    val bboxTop: Float,
    val bboxRight: Float,
    val bboxBottom: Float,
    val qualityScore: Float,
) {
    /**
     * Rebuilds the stored bbox columns into one box, in left, top, right, bottom order.
     */
    fun boundingBox(): NormalizedFaceBox =
        NormalizedFaceBox(bboxLeft, bboxTop, bboxRight, bboxBottom)
}
