/*
 * Builds a token-to-id map from a vocabulary text file, where each line's trimmed text maps to its
 * zero-based line number, and turns text into fixed-length id arrays for the Chinese-CLIP text
 * encoder. An instance comes only from fromStream or fromAssets, which also look up the four
 * special-token ids. tokenize then runs FullTokenizerPipeline, wraps the ids in CLS and SEP, and
 * pads with padId up to TEXT_CONTEXT_LENGTH.
 */
package com.sysatra.ml.mobileclip

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

/**
 * Chinese-CLIP 文本侧分词：基于 vocab.txt 与 full_tokenizer 管线
 */
class CNCLIPTokenizer(
    private val vocabulary: Map<String, Int>,
    private val padId: Int,
    private val unkId: Int,
    private val clsId: Int,
    private val sepId: Int,
) {
    /**
     * @return 长度为 [ClipEmbeddingModel.TEXT_CONTEXT_LENGTH] 的 input_ids，空白输入返回 null
     */
    fun tokenize(text: String): IntArray? {
        val clean = text.trim()
        if (clean.isEmpty()) return null

        val ids = mutableListOf<Int>()
        ids.add(clsId)
        val maxBodyTokens = ClipEmbeddingModel.TEXT_CONTEXT_LENGTH - 2
        for (token in FullTokenizerPipeline.tokenize(clean, vocabulary, UNK_TOKEN)) {
            // The loop stops once ids hold CLS plus 50 body ids (52 minus 2), so the SEP added
            // after brings the total to at most 52; for example, 80 word pieces give 1 + 50 + 1 =
            // 52 ids.
            if (ids.size >= maxBodyTokens + 1) break
            // Pieces that are not in the vocabulary map fall back to unkId.
            ids.add(vocabulary[token] ?: unkId)
        }
        ids.add(sepId)

        return if (ids.size > ClipEmbeddingModel.TEXT_CONTEXT_LENGTH) {
            val truncated = ids.take(ClipEmbeddingModel.TEXT_CONTEXT_LENGTH - 1).toMutableList()
            truncated[truncated.lastIndex] = sepId
            truncated.padTo(ClipEmbeddingModel.TEXT_CONTEXT_LENGTH)
        } else {
            ids.padTo(ClipEmbeddingModel.TEXT_CONTEXT_LENGTH)
        }
    }

    /**
     * The receiver must be no longer than length. Slots past its end keep padId, so 10 ids leave
     * indices 10 to 51 as padding.
     */
    private fun List<Int>.padTo(length: Int): IntArray {
        val out = IntArray(length) { padId }
        forEachIndexed { index, id -> out[index] = id }
        return out
    }

    companion object {
        private const val VOCAB_ASSET = "tokenizer/vocab.txt"
        private const val PAD_TOKEN = "[PAD]"
        private const val UNK_TOKEN = "[UNK]"
        private const val CLS_TOKEN = "[CLS]"
        private const val SEP_TOKEN = "[SEP]"

        /**
         * Any failure becomes null: a missing asset, a read error, or a special token absent from
         * the vocabulary.
         */
        fun fromAssets(context: Context): CNCLIPTokenizer? = runCatching {
            context.assets.open(VOCAB_ASSET).use { fromStream(it) }
        }.getOrNull()

        @Throws(IOException::class)
        fun fromStream(stream: InputStream): CNCLIPTokenizer {
            val vocabulary = mutableMapOf<String, Int>()
            stream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                reader.lineSequence().forEachIndexed { index, token ->
                    vocabulary[token.trim()] = index
                }
            }
            // error throws IllegalStateException rather than IOException, so callers of fromStream
            // directly must expect both.
            val padId = vocabulary[PAD_TOKEN] ?: error("vocab missing $PAD_TOKEN")
            val unkId = vocabulary[UNK_TOKEN] ?: error("vocab missing $UNK_TOKEN")
            val clsId = vocabulary[CLS_TOKEN] ?: error("vocab missing $CLS_TOKEN")
            val sepId = vocabulary[SEP_TOKEN] ?: error("vocab missing $SEP_TOKEN")
            return CNCLIPTokenizer(vocabulary, padId, unkId, clsId, sepId)
        }
    }
}
