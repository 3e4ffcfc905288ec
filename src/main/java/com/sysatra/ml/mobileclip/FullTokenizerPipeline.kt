/*
 * Runs BasicTokenizer over the whole text, then WordpieceTokenizer on each resulting token,
 * concatenating the pieces in order. The vocabulary and unkToken are passed through to the
 * word-piece step.
 */
package com.sysatra.ml.mobileclip

object FullTokenizerPipeline {
    /**
     * BERT FullTokenizer：BasicTokenizer + WordPiece
     */
    fun tokenize(text: String, vocabulary: Map<String, Int>, unkToken: String): List<String> {
        val basicTokens = BasicTokenizer.tokenize(text)
        val output = mutableListOf<String>()
        for (token in basicTokens) {
            output.addAll(WordpieceTokenizer.tokenize(token, vocabulary, unkToken))
        }
        return output
    }
}
