/*
 * Installs Coil's app-wide image loader with a video frame decoder, and adjusts individual request
 * builders so that video sources decode a still frame.
 */
package com.sysatra.feature.common

import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.video.VideoFrameDecoder
import coil3.video.videoFrameMillis

object SysaTraCoil {
    fun install(context: Context) {
        // The loader is built from the application context rather than the caller's context.
        val applicationContext = context.applicationContext
        SingletonImageLoader.setSafe {
            ImageLoader.Builder(applicationContext)
                .components {
                    add(VideoFrameDecoder.Factory())
                }
                .build()
        }
    }

    fun isVideoUri(uri: String, isVideo: Boolean = false): Boolean =
        isVideo || uri.contains("/video/", ignoreCase = true)

    fun configureRequest(
        builder: ImageRequest.Builder,
        uri: String,
        isVideo: Boolean = false,
    ): ImageRequest.Builder {
        if (!isVideoUri(uri, isVideo)) return builder
        // videoFrameMillis(0) takes the frame at the very start of the video; builders for
        // non-video URIs are returned unchanged.
        return builder
            .decoderFactory(VideoFrameDecoder.Factory())
            .videoFrameMillis(0L)
    }
}
