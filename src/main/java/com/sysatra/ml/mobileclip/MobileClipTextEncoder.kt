/*
 * Turns query text into a normalized embedding by tokenizing it, fitting the ids to the model's
 * fixed sequence length, running one TFLite inference and padding or truncating the output to 768
 * values; a missing model or failed tokenization yields null instead of an exception.
 */
package com.sysatra.ml.mobileclip

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * MobileCLIP S0 文本编码 —— 将查询文本映射为 L2 归一化向量。
 */
@Singleton
class MobileClipTextEncoder @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val modelAsset = "mobileclip_s0_text.tflite"
    private val runner = TfliteRunner(context, modelAsset, useXnnpack = false)

    /** TFLite 模型存在且已成功加载时 true */
    fun isLoaded(): Boolean = runner.isLoaded

    /**
     * 将文本转为 L2 归一化的 768-d embedding。
     * 模型未加载或分词失败时返回 null。
     */
    fun encode(text: String): FloatArray? {
        val interp = runner.interpreter ?: return null
        val tokenIds = ClipTextTokenizer.tokenize(text) ?: return null
        val inputTensor = interp.getInputTensor(0)
        val outputTensor = interp.getOutputTensor(0)
        val seqLen = inputTensor.shape().last()
        // The sequence length comes from the input tensor's last dimension: with 77 slots and 5
        // tokens, 72 trailing zeros are added, and any tokens past slot 77 are dropped.
        val inputIds = IntArray(seqLen) { index ->
            tokenIds.getOrElse(index) { 0 }
        }
        val inputBuffer = ByteBuffer.allocateDirect(seqLen * 4).order(ByteOrder.nativeOrder())
        inputIds.forEach { inputBuffer.putInt(it) }
        // Rewinding sets the position back to 0 so the interpreter reads every id written above.
        inputBuffer.rewind()
        val outBuffer = ByteBuffer.allocateDirect(outputTensor.numBytes()).order(ByteOrder.nativeOrder())
        interp.run(inputBuffer, outBuffer)
        outBuffer.rewind()
        val outShape = outputTensor.shape()
        val raw = FloatArray(outShape.last()) { outBuffer.float }
        return ClipEmbeddingMath.l2Normalize(raw.copyOf(768))
    }
}
