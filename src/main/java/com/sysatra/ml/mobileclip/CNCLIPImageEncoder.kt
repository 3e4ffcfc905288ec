/*
 * Wraps one TFLite image model to build fingerprints from a perceptual hash, an optional
 * L2-normalized 768-float embedding and a caller-supplied group id. encode always computes the
 * hash and calls clipEmbedding only when requested and the model is loaded. clipEmbedding routes
 * all interpreter use through encodeLock and turns any exception into an empty array. Pixels are
 * prepared in the layout the input tensor expects, and the output is cut or zero-padded to 768
 * before normalization.
 */
package com.sysatra.ml.mobileclip

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * CN-CLIP image encoder (TFLite) producing perceptual-hash fingerprints and 768-d CLIP embeddings.
 */
@Singleton
class CNCLIPImageEncoder @Inject constructor(
  @ApplicationContext context: Context,
) {
  private val runner = TfliteRunner(context, MODEL_ASSET, useXnnpack = true)
  /**
   * The interpreter is shared, so clipEmbedding holds this lock for the whole preprocessing and
   * run.
   */
  private val encodeLock = Any()

  val isLoaded: Boolean get() = runner.isLoaded

  fun encode(bitmap: Bitmap, existingGroupId: String? = null, includeClip: Boolean = true): ImageFingerprint =
    ImageFingerprint(
      pHash = PerceptualHash.compute(bitmap),
      clipEmbedding = if (includeClip && isLoaded) clipEmbedding(bitmap) else FloatArray(0),
      duplicateGroupId = existingGroupId,
    )

  /** L2-normalized 768-d embedding, or empty if model failed to load. Thread-safe — single TF Interpreter. */
  fun clipEmbedding(bitmap: Bitmap): FloatArray =
    synchronized(encodeLock) {
      runCatching { clipEmbeddingLocked(bitmap) }
        .onFailure { Log.w(TAG, "clipEmbedding failed", it) }
        .getOrDefault(FloatArray(0))
    }

  private fun clipEmbeddingLocked(bitmap: Bitmap): FloatArray {
    val interpreter = runner.interpreter ?: return FloatArray(0)
    val inTensor = interpreter.getInputTensor(0)
    val outTensor = interpreter.getOutputTensor(0)
    val inShape = inTensor.shape()
    // (N, C, H, W) vs channels-last
    val inputNchw = inShape.size == 4 && inShape[1] == 3
    val pixels = CNCLIPImagePreprocessor.prepare(bitmap, channelFirst = inputNchw)
    val inputBuf = floatArrayToByteBuffer(pixels)
    val outBuf = ByteBuffer.allocateDirect(outTensor.numBytes()).order(java.nio.ByteOrder.nativeOrder())
    interpreter.run(inputBuf, outBuf)
    // Rewinding lets the reads start at position 0 after the run.
    outBuf.rewind()
    // Only the last dimension is read, so shape [1, 512] yields 512 values and leaves slots
    // 512..767 as zero.
    val outCount = outTensor.shape().last()
    val raw = FloatArray(outCount) { outBuf.float }
    val embedding = FloatArray(768).also { padded ->
      for (i in 0 until minOf(outCount, 768)) padded[i] = raw[i]
    }
    return ClipEmbeddingMath.l2Normalize(embedding)
  }

  fun embeddingToBytes(values: FloatArray): ByteArray? = ClipEmbeddingBlob.encode(values)

  companion object {
    private const val TAG = "CNCLIPImageEncoder"
    const val MODEL_ASSET = "cnclip_image_v1.tflite"
  }
}
