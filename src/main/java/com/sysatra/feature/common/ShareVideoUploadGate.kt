package com.sysatra.feature.common

/**
 * Decides how shared-album enroll and image-upload handlers treat video assets.
 */
object ShareVideoUploadGate {

    /** Local-only shared-album videos skip server enroll. */
    fun shouldSkipServerEnroll(isVideo: Boolean, shareVideoSynced: Boolean): Boolean =
        isVideo && !shareVideoSynced

    /** Synced shared-album videos skip the share image upload. */
    fun shouldSkipShareImageUpload(isVideo: Boolean, shareVideoSynced: Boolean): Boolean =
        isVideo && shareVideoSynced
}
