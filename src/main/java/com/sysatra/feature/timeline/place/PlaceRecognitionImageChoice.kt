package com.sysatra.feature.timeline.place

/**
 * Decides which bytes a place-recognition run encodes for a photo: a still uses its original bytes,
 * a video uses a frame grabbed locally. Free of I/O; [PlaceRecognitionImageLoader] performs the
 * actual reads and applies this.
 */
object PlaceRecognitionImageChoice {

    /** The resolved source, ready for the encoder. */
    enum class Kind {
        /** A still photo: send its original bytes. */
        StillOriginal,

        /** A video: send a locally grabbed frame as the image. */
        VideoFrame,

        /** Nothing to send (a still with no original bytes). */
        Unavailable,
    }

    /**
     * The video check comes first, so a video never uses original bytes. An empty array counts as
     * missing.
     */
    fun choose(isVideo: Boolean, originalBytes: ByteArray?): Kind = when {
        isVideo -> Kind.VideoFrame
        originalBytes != null && originalBytes.isNotEmpty() -> Kind.StillOriginal
        else -> Kind.Unavailable
    }
}
