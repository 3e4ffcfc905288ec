package com.sysatra.ml.mobilefacenet

import android.content.Context
import android.graphics.Bitmap
import com.sysatra.core.common.ModelPackFiles
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import javax.inject.Inject
import javax.inject.Singleton
import org.tensorflow.lite.Interpreter

/** One face's L2-normalized embedding. */
class FaceEmbedding(val values: FloatArray)

/**
 * S-Face encoder (TFLite): a 112×112 aligned face in, a 128-d embedding out. The model comes from
 * the people model pack ([ModelPackFiles.SFACE]); until the pack is installed and the interpreter
 * builds, [isLoaded] is false and every access tries again.
 */
@Singleton
class SFaceEncoder @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val lock = Any()
    private var loaded: Interpreter? = null

    fun isLoaded(): Boolean = interpreter() != null

    /** Throws when the model is not loaded or inference fails. */
    fun encodeFace(face: Bitmap): FaceEmbedding = synchronized(lock) {
        val interpreter = interpreter() ?: throw IllegalStateException("S-Face model is not loaded")
        val inShape = interpreter.getInputTensor(0).shape()
        val outTensor = interpreter.getOutputTensor(0)
        // (N, C, H, W) vs channels-last
        val channelFirst = inShape.size == 4 && inShape[1] == 3
        val input = floatArrayToByteBuffer(pixels(face, channelFirst))
        val output = ByteBuffer.allocateDirect(outTensor.numBytes()).order(ByteOrder.nativeOrder())
        interpreter.run(input, output)
        output.rewind()
        val raw = FloatArray(outTensor.shape().last()) { output.float }
        FaceEmbedding(FaceEmbeddingMath.l2Normalize(raw))
    }

    /** RGB values 0..255 of the face scaled to 112×112; alpha is dropped. */
    private fun pixels(face: Bitmap, channelFirst: Boolean): FloatArray {
        val size = FaceLandmarkAligner.OUTPUT_SIZE
        val scaled = Bitmap.createScaledBitmap(face, size, size, true)
        val argb = IntArray(size * size)
        scaled.getPixels(argb, 0, size, 0, 0, size, size)
        if (scaled !== face) scaled.recycle()
        val plane = size * size
        val out = FloatArray(plane * 3)
        for (i in 0 until plane) {
            val p = argb[i]
            val r = ((p shr 16) and 0xFF).toFloat()
            val g = ((p shr 8) and 0xFF).toFloat()
            val b = (p and 0xFF).toFloat()
            if (channelFirst) {
                out[i] = r
                out[plane + i] = g
                out[plane * 2 + i] = b
            } else {
                out[i * 3] = r
                out[i * 3 + 1] = g
                out[i * 3 + 2] = b
            }
        }
        return out
    }

    private fun interpreter(): Interpreter? = synchronized(lock) {
        loaded?.let { return it }
        val file = ModelPackFiles.resolve(context.filesDir, ModelPackFiles.SFACE)
        if (!file.isFile) return null
        loaded = runCatching {
            Interpreter(file.mapReadOnly(), Interpreter.Options().apply { setNumThreads(4) })
        }.getOrNull()
        return loaded
    }

    private fun File.mapReadOnly(): MappedByteBuffer =
        FileInputStream(this).use { stream ->
            stream.channel.map(FileChannel.MapMode.READ_ONLY, 0L, length())
        }
}
