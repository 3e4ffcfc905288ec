/*
 * Turns a shared video URI into a 720-pixel-high H.264/AAC MP4 in the app cache and reports the
 * result as an Outcome. transcode runs on the IO dispatcher: it probes the source duration,
 * rejects clips over the contract cap, then calls export720p under a timeout. export720p moves to
 * the main thread because the Transformer is built on the main Looper, and its listener resumes
 * the suspended call. Each failure after the output file is named deletes that file and returns
 * ReadFailed.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.sysatra.feature.common.ShareVideoContract
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 動画共有フローの 720p H.264 トランスコード担当。
 *
 * Media3 Transformer で `Effects` の [Presentation.createForHeight] により高さ 720 に正規化する。
 */
@Singleton
class ShareVideoTranscoder @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Transcoded carries the written file and its measured duration; the other cases carry no
     * data.
     */
    sealed class Outcome {
        data class Transcoded(val file: File, val durationMs: Long) : Outcome()
        data object TooLong : Outcome()
        data object ReadFailed : Outcome()
        data object Cancelled : Outcome()
    }

    suspend fun transcode(uriString: String): Outcome = withContext(Dispatchers.IO) {
        // An unparsable string and a missing or zero duration both give ReadFailed before any file
        // is created.
        val uri = runCatching { uriString.toUri() }.getOrNull() ?: return@withContext Outcome.ReadFailed
        val durationMs = probeDurationMs(uri) ?: return@withContext Outcome.ReadFailed
        if (ShareVideoContract.durationExceedsCapMs(durationMs)) {
            return@withContext Outcome.TooLong
        }
        val dir = File(context.cacheDir, OUTPUT_DIR).apply { mkdirs() }
        val output = File(dir, "sharevideo-${UUID.randomUUID()}.mp4")
        // The result is null only on timeout, because export720p always returns a Boolean; the
        // timeout also cancels export720p, which triggers its cancellation cleanup.
        val ok = withTimeoutOrNull(EXPORT_TIMEOUT_MS) { export720p(uri, output) }
            ?: run {
                Log.e(TAG, "transformer timed out uri=$uri")
                output.delete()
                return@withContext Outcome.ReadFailed
            }
        if (!ok) {
            output.delete()
            return@withContext Outcome.ReadFailed
        }
        // Prefers the output's own duration; if that probe fails, the source duration is reported.
        val transDur = probeDurationMs(output.toUri()) ?: durationMs
        Outcome.Transcoded(output, transDur)
    }

    /**
     * Returns null when the source can't be opened, has no duration tag, or the tag is non-numeric
     * or not positive, so "0" and "abc" both give null.
     */
    private fun probeDurationMs(uri: Uri): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
        } catch (e: Exception) {
            Log.w(TAG, "duration probe failed uri=$uri", e)
            null
        } finally {
            // The finally block frees the retriever on both paths, and runCatching keeps a release
            // error from replacing the result.
            runCatching { retriever.release() }
        }
    }

    /**
     * Adapts Transformer's listener callbacks to a suspend call; true means the export finished
     * with a non-empty file.
     */
    private suspend fun export720p(input: Uri, output: File): Boolean =
        withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val looper = Looper.getMainLooper()
            val transformer = Transformer.Builder(context)
                .setLooper(looper)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .build()
            val mediaItem = MediaItem.fromUri(input)
            val edited = EditedMediaItem.Builder(mediaItem)
                .setEffects(
                    Effects(
                        emptyList<AudioProcessor>(),
                        listOf(Presentation.createForHeight(720)),
                    ),
                )
                .build()

            // Transformer は main Looper 上で扱う
            transformer.addListener(
                object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        // An empty or missing file still counts as failure; isActive stops a late
                        // callback from resuming an already finished continuation.
                        if (cont.isActive) cont.resume(output.isFile && output.length() > 0L)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        Log.e(TAG, "transformer failed", exportException)
                        if (cont.isActive) cont.resume(false)
                    }
                },
            )

            // Fires on timeout or caller cancellation; the partial output is deleted here as well
            // as in transcode.
            cont.invokeOnCancellation {
                // cancel/delete は Transformer 所有スレッド（Looper.main）へ返す
                Handler(looper).post {
                    runCatching { transformer.cancel() }
                    output.delete()
                }
            }

            try {
                transformer.start(edited, output.absolutePath)
            } catch (e: Exception) {
                Log.e(TAG, "transformer start failed", e)
                // A synchronous start failure resumes with false, which transcode maps to
                // ReadFailed.
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    private companion object {
        /**
         * An export that runs past 90 seconds returns ReadFailed.
         */
        const val EXPORT_TIMEOUT_MS = 90_000L
        const val OUTPUT_DIR = "sharevideo"
        const val TAG = "ShareVideoTranscoder"
    }
}
