/*
 * Memory-maps a model asset read-only and builds a four-thread TFLite Interpreter from it, leaving
 * interpreter null when loading or construction throws, so callers check isLoaded first and call
 * close when finished.
 */
package com.sysatra.ml.mobilefacenet

import android.content.Context
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.tensorflow.lite.Interpreter

/** Wrapper mỏng cho TFLite Interpreter, tải model từ assets. */
class TfliteRunner(context: Context, assetName: String) {

    /**
     * runCatching swallows any failure, such as a missing asset, so creating a runner never
     * throws.
     */
    val interpreter: Interpreter? = runCatching {
        val buffer = loadModelFile(context, assetName)
        Interpreter(buffer, Interpreter.Options().apply { setNumThreads(4) })
    }.getOrNull()

    val isLoaded: Boolean get() = interpreter != null

    fun close() {
        interpreter?.close()
    }

    private fun loadModelFile(context: Context, assetName: String): MappedByteBuffer {
        context.assets.openFd(assetName).use { fd ->
            FileInputStream(fd.fileDescriptor).use { fis ->
                val channel = fis.channel
                return channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
            }
        }
    }
}

fun floatArrayToByteBuffer(values: FloatArray): ByteBuffer {
    // Four bytes per float, e.g. 128 floats give 512 bytes; rewind returns position to zero so
    // reads start at the first value.
    val bb = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
    values.forEach(bb::putFloat)
    bb.rewind()
    return bb
}
