package com.sysatra.feature.timeline

/** Rescans the faces of a single photo. */
interface FaceRescanGateway {
    /**
     * The photo is identified by both its media id and its uri.
     */
    suspend fun rescanPhoto(
        mediaId: Long,
        uri: String,
    ): Int?
}
