/*
 * Builds an image fingerprint that pairs an average hash with a CLIP embedding from a TFLite
 * model. encode computes the hash first and then calls clipEmbedding. clipEmbedding reads the
 * model's input shape to pick a channel layout, runs one inference and pads or truncates the
 * output to 512 values before normalizing. The runner has XNNPACK disabled and loads on first use,
 * so the first encode or isLoaded call carries the load cost.
 */
package com.sysatra.ml.mobileclip

import android.content.Context
import android.graphics.Bitmap
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * MobileCLIP S0 image features (512-d) + perceptual hash.
 */
@Singleton
class MobileClipImageEncoder @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val modelAsset = "mobileclip_s0_image.tflite"
    private val runner = TfliteRunner(context, modelAsset, useXnnpack = false)

    fun isLoaded(): Boolean = runner.isLoaded

    fun encode(
        bitmap: Bitmap,
        existingGroupId: String? = null,
    ): ImageFingerprint {
        val hash = PerceptualHash.compute(bitmap)
        // This throws IllegalStateException when the model cannot be loaded, so encode fails as a
        // whole instead of returning a fingerprint with only a hash.
        val embedding = clipEmbedding(bitmap)
        return ImageFingerprint(
            pHash = hash,
            clipEmbedding = embedding,
            duplicateGroupId = existingGroupId,
        )
    }

    /** 512-d L2 归一化图像向量；输出不足 512 维时补零，超出时截断。 */
    fun clipEmbedding(bitmap: Bitmap): FloatArray {
        val interp = runner.interpreter
            ?: throw IllegalStateException(
                "MobileCLIP TFLite model not found. Run android/scripts/fetch-and-convert-mobileclip-s0.sh",
            )
        val inputTensor = interp.getInputTensor(0)
        val outputTensor = interp.getOutputTensor(0)
        val inputShape = inputTensor.shape()
        // A 4-d shape whose second dimension is 3, such as [1, 3, 256, 256], is treated as
        // channel-first; any other shape, such as [1, 256, 256, 3], gets channel-last pixels.
        val useNchw = inputShape.size == 4 && inputShape[1] == 3
        val pixels = ImagePreprocessor.prepareClipInput(bitmap, channelFirst = useNchw)
        val inputBuffer = floatArrayToByteBuffer(pixels)
        val outBuffer = ByteBuffer.allocateDirect(outputTensor.numBytes()).order(ByteOrder.nativeOrder())
        interp.run(inputBuffer, outBuffer)
        outBuffer.rewind()
        val outShape = outputTensor.shape()
        // Floats are read in native order to match the buffer's allocation, one for each element
        // of the last output dimension.
        val outFloats = FloatArray(outShape.last()) { outBuffer.float }
        return ClipEmbeddingMath.l2Normalize(outFloats.copyOf(S0_DIMENSION))
    }

    fun cosineDistance(a: FloatArray, b: FloatArray): Float = ClipEmbeddingMath.cosineDistance(a, b)

    /** Falls back to raw little-endian float32 bytes when the blob encoder returns null. */
    fun embeddingToBytes(values: FloatArray): ByteArray =
        ClipEmbeddingBlob.encode(values)
            ?: java.nio.ByteBuffer.allocate(values.size * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).also { buf ->
                values.forEach { buf.putFloat(it) }
            }.array()

    private companion object {
        const val S0_DIMENSION = 512
    }
}
