/*
 * Copies the input to a temp file in the cache directory so MediaExtractor can open it by path. It
 * registers each video track with a MediaMuxer, copies their samples in extractor order, and reads
 * the finished MPEG-4 file back into memory. The orientation hint and buffer size are both settled
 * while scanning tracks, before muxer.start(). The extractor, the muxer and both temp files are
 * released or deleted in finally on every exit path.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Re-muxes only the video tracks of an MP4 into a new MP4, dropping all other tracks.
 *
 * The display orientation comes from the QuickTime metadata of the input, or from a video
 * track's `rotation-degrees` when present, and is applied through [MediaMuxer.setOrientationHint].
 * Returns null when the input is too small, has no video track or cannot be re-muxed.
 */
object LiveMotionRemuxer {

    private const val TAG = "livemotion"

    fun remux(context: Context, input: ByteArray): ByteArray? {
        // Inputs under 32 bytes are rejected before any temp file is created, and the same 32-byte
        // floor is applied to the output at the end.
        if (input.size < 32) return null
        val cacheDir = context.cacheDir ?: return null
        val srcFile = File.createTempFile("lm-remux-in-", ".mp4", cacheDir)
        val dstFile = File.createTempFile("lm-remux-out-", ".mp4", cacheDir)
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            srcFile.writeBytes(input)
            extractor.setDataSource(srcFile.absolutePath)
            muxer = MediaMuxer(dstFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val trackMap = HashMap<Int, Int>()
            // The metadata rotation is only a fallback: each video track carrying KEY_ROTATION
            // overwrites it, so the last such track wins.
            var rotationDegrees = LivePhotoQuickTimeMetadata.videoDisplayRotationDegrees(input)

            // Starts at 2 MiB and only grows to the largest KEY_MAX_INPUT_SIZE seen among video
            // tracks; for example, a track reporting 3145728 gives a 3 MiB buffer.
            var maxInputSize = 2 * 1024 * 1024
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("video/")) continue
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    rotationDegrees = format.getInteger(MediaFormat.KEY_ROTATION)
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxInputSize = maxOf(maxInputSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                extractor.selectTrack(i)
                // Maps the extractor track index to the muxer track index, and the copy loop
                // routes each sample through this map.
                trackMap[i] = muxer.addTrack(format)
            }
            if (trackMap.isEmpty()) {
                return null
            }

            // Called before start(), where the muxer accepts it; a value of 0 is not passed on.
            if (rotationDegrees != 0) muxer.setOrientationHint(rotationDegrees)
            Log.i(TAG, "remux orientationHint=$rotationDegrees")

            muxer.start()
            val buffer = ByteBuffer.allocate(maxInputSize)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val sourceTrack = extractor.sampleTrackIndex
                if (sourceTrack < 0) break
                val muxedTrack = trackMap[sourceTrack]
                if (muxedTrack == null) {
                    extractor.advance()
                    continue
                }
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                // A negative size means no sample could be read, which ends the copy.
                if (size < 0) break
                info.offset = 0
                info.size = size
                // Negative sample times are clamped to 0.
                info.presentationTimeUs = maxOf(extractor.sampleTime, 0L)
                info.flags = extractor.sampleFlags
                muxer.writeSampleData(muxedTrack, buffer, info)
                extractor.advance()
            }
            muxer.stop()
            muxer.release()
            // Cleared so the finally block does not release the muxer a second time.
            muxer = null

            // An output under 32 bytes is treated as a failed remux and yields null.
            return dstFile.readBytes().takeIf { it.size >= 32 }?.also {
                Log.i(TAG, "remux video-only tracks=${trackMap.size} in=${input.size} out=${it.size} rotation=$rotationDegrees")
            }
        } catch (error: Exception) {
            Log.w(TAG, "remux failed in=${input.size}", error)
            return null
        } finally {
            extractor.release()
            runCatching { muxer?.release() }
            srcFile.delete()
            dstFile.delete()
        }
    }
}
