/*
 * Loads a TFLite model lazily, preferring an installed model-pack file and falling back to the APK
 * asset. Callers go through interpreter, which uses double-checked locking on a volatile field so
 * concurrent callers share one Interpreter. A failed load leaves the field null, so each later
 * access tries again, but only the first failure is logged. When XNNPACK is requested and fails,
 * the same mapped buffer is retried on plain CPU.
 */
package com.sysatra.ml.mobileclip

import android.content.Context
import android.util.Log
import com.sysatra.core.common.ModelPackFiles
import java.io.File
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

class TfliteRunner(
    private val context: Context,
    private val assetName: String,
    private val useXnnpack: Boolean = true,
) {
    @Volatile
    private var loaded: Interpreter? = null
    private val loadLock = Any()
    private var reportedLoadFailure = false

    val interpreter: Interpreter?
        get() = ensureInterpreter()

    /**
     * Reading this property starts a load attempt if none has succeeded yet.
     */
    val isLoaded: Boolean
        get() = interpreter != null

    private fun ensureInterpreter(): Interpreter? {
        loaded?.let { return it }
        synchronized(loadLock) {
            loaded?.let { return it }
            loaded = runCatching {
                val modelBuffer = loadModelFile(context, assetName)
                var effectiveXnnpack = useXnnpack
                val interp = runCatching {
                    openInterpreter(modelBuffer, effectiveXnnpack)
                }.getOrElse { first ->
                    if (!useXnnpack) throw first
                    Log.w(TAG, "load $assetName XNNPACK failed, retry CPU", first)
                    effectiveXnnpack = false
                    openInterpreter(modelBuffer, xnnpack = false)
                }
                Log.i(TAG, "load $assetName ok xnnpack=$effectiveXnnpack")
                interp
            }.onFailure { e ->
                if (!reportedLoadFailure) {
                    reportedLoadFailure = true
                    Log.w(TAG, "load $assetName failed", e)
                }
            }.getOrNull()
            return loaded
        }
    }

    /**
     * After close, the next interpreter access loads a fresh instance.
     */
    fun close() {
        loaded?.close()
        loaded = null
    }

    private fun openInterpreter(modelBuffer: MappedByteBuffer, xnnpack: Boolean): Interpreter {
        val options = Interpreter.Options().apply {
            setNumThreads(INFERENCE_THREADS)
            setUseXNNPACK(xnnpack)
        }
        return Interpreter(modelBuffer, options)
    }

    private fun loadModelFile(context: Context, assetName: String): MappedByteBuffer {
        val relative = ModelPackFiles.relativeForClipAsset(assetName)
        val installed = relative?.let { ModelPackFiles.resolve(context.filesDir, it) }
        // A pack path that maps to no existing file throws, and the caller turns that into a null
        // interpreter without trying the assets.
        if (installed != null) {
            if (!installed.isFile) {
                throw IllegalStateException("CN-CLIP model is not installed: $assetName")
            }
            return installed.mapReadOnly()
        }
        // openFd works only for assets stored uncompressed in the APK; the start offset and
        // declared length select the model's bytes inside the APK file.
        val fd = context.assets.openFd(assetName)
        return fd.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).use { stream ->
                stream.channel.map(
                    FileChannel.MapMode.READ_ONLY,
                    descriptor.startOffset,
                    descriptor.declaredLength,
                )
            }
        }
    }

    private fun File.mapReadOnly(): MappedByteBuffer =
        FileInputStream(this).use { stream ->
            stream.channel.map(FileChannel.MapMode.READ_ONLY, 0L, length())
        }

    private companion object {
        const val TAG = "TfliteRunner"
        const val INFERENCE_THREADS = 4
    }
}
