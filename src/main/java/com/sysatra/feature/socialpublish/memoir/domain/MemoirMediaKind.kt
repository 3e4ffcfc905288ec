package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Tells videos and Live Photos apart for memoir thumbnails and timeline media.
 */
object MemoirMediaKind {
    private const val VIDEO_KIND_RAW = "video"

    /**
     * A video is an asset classified as "video", or one with a duration that is not a Live
     * Photo (whose motion clip also has a duration).
     */
    fun isVideo(
        mediaKindRaw: String?,
        durationMs: Long,
        isLivePhoto: Boolean,
    ): Boolean = mediaKindRaw == VIDEO_KIND_RAW || (durationMs > 0L && !isLivePhoto)

    /** A Live Photo badge is shown only for assets that are not videos. */
    fun isLivePhoto(isLivePhoto: Boolean, isVideo: Boolean): Boolean = isLivePhoto && !isVideo
}
