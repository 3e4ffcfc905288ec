/*
 * Builds relative endpoint paths for uploading requested originals, keyed by request ID and photo
 * ID. Each path has an init, part and complete step plus an unfulfillable report, and live-motion
 * uploads have their own init and complete. IDs are inserted as given, and the missing leading
 * slash keeps each path relative.
 */
package com.sysatra.core.network

internal object OriginalUploadApiPaths {
    fun uploadInit(requestId: String, photoId: String) =
        "original-requests/$requestId/uploads/$photoId/upload-init"

    fun uploadComplete(requestId: String, photoId: String) =
        "original-requests/$requestId/uploads/$photoId/upload-complete"

    fun uploadPart(requestId: String, photoId: String) =
        "original-requests/$requestId/uploads/$photoId/upload-part"

    fun unfulfillable(requestId: String, photoId: String) =
        "original-requests/$requestId/uploads/$photoId/unfulfillable"

    /**
     * The live-motion paths add a "live-motion" segment under the same photo upload path.
     */
    fun liveMotionUploadInit(requestId: String, photoId: String) =
        "original-requests/$requestId/uploads/$photoId/live-motion/upload-init"

    fun liveMotionUploadComplete(requestId: String, photoId: String) =
        "original-requests/$requestId/uploads/$photoId/live-motion/upload-complete"
}
