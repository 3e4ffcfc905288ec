/*
 * Encodes a text query into an L2-normalized 768-float vector with an asset-loaded tokenizer and
 * one TFLite model. encode serializes work through encodeLock and returns null on any exception or
 * missing piece: interpreter, tokenizer, token ids or a supported input type. Token ids are
 * clamped into the vocabulary, zero-padded or truncated to the input tensor's last dimension, and
 * written in that tensor's element type. The output is cut or padded to 768 before normalization.
 */
package com.sysatra.ml.mobileclip

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import org.tensorflow.lite.DataType

/**
 * CN-CLIP text encoder (TFLite). Input: vocab ids from [CNCLIPTokenizer], written as int32, int64 or float32
 * depending on the model's input tensor type.
 */
@Singleton
class CNCLIPTextEncoder @Inject constructor(
  @ApplicationContext context: Context,
) {
  private val runner = TfliteRunner(context, MODEL_ASSET, useXnnpack = false)
  /**
   * A null tokenizer makes isLoaded false and makes encodeLocked return null.
   */
  private val tokenizer = CNCLIPTokenizer.fromAssets(context)
  private val encodeLock = Any()

  val isLoaded: Boolean get() = runner.isLoaded && tokenizer != null

  /** L2-normalized 768-d text embedding, or null if unavailable. Thread-safe. */
  fun encode(text: String): FloatArray? = synchronized(encodeLock) {
    runCatching { encodeLocked(text) }
      .onFailure { Log.w(TAG, "encode failed queryLen=${text.length}", it) }
      .getOrNull()
  }

  private fun encodeLocked(text: String): FloatArray? {
    val interpreter = runner.interpreter ?: return null
    val tok = tokenizer ?: return null
    val ids = tok.tokenize(text) ?: return null
    val inTensor = interpreter.getInputTensor(0)
    val outTensor = interpreter.getOutputTensor(0)
    // Shape [1, 52] gives 52 slots; extra ids are dropped, missing ones stay 0, and a zero
    // dimension still yields one slot.
    val seqLen = inTensor.shape().last().coerceAtLeast(1)
    val padded = IntArray(seqLen)
    // Clamping keeps ids within 0..21127, e.g. 30000 becomes 21127 and -1 becomes 0.
    for (i in 0 until minOf(ids.size, seqLen)) padded[i] = ids[i].coerceIn(0, VOCAB_SIZE - 1)
    // Sizing from numBytes matches the element width, e.g. 52 int64 slots take 416 bytes.
    val inputBuf = ByteBuffer.allocateDirect(inTensor.numBytes()).order(ByteOrder.nativeOrder())
    when (inTensor.dataType()) {
      DataType.INT32 -> for (id in padded) inputBuf.putInt(id)
      DataType.INT64 -> for (id in padded) inputBuf.putLong(id.toLong())
      DataType.FLOAT32 -> for (id in padded) inputBuf.putFloat(id.toFloat())
      else -> {
        Log.w(TAG, "unsupported input dtype=${inTensor.dataType()}")
        return null
      }
    }
    // The puts advanced the position, so rewinding lets the interpreter read from the start.
    inputBuf.rewind()
    val outBuf = ByteBuffer.allocateDirect(outTensor.numBytes()).order(ByteOrder.nativeOrder())
    interpreter.run(inputBuf, outBuf)
    outBuf.rewind()
    val outCount = outTensor.shape().last()
    val raw = FloatArray(outCount) { outBuf.float }
    val embedding = FloatArray(768).also { padded ->
      for (i in 0 until minOf(raw.size, 768)) padded[i] = raw[i]
    }
    val normalized = ClipEmbeddingMath.l2Normalize(embedding)
    // Only the query length is logged, not the text.
    Log.i(TAG, "encode ok queryLen=${text.length} dim=${normalized.size}")
    return normalized
  }

  companion object {
    private const val TAG = "CNCLIPTextEncoder"
    const val MODEL_ASSET = "cnclip_text_zh_v1.tflite"
    private const val VOCAB_SIZE = 21128
  }
}
