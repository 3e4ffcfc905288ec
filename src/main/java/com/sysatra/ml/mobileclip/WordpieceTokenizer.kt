/*
 * Splits text on whitespace and breaks each word into the longest vocabulary pieces from left to
 * right; a word that is too long or cannot be fully covered is replaced by one unknown token.
 */
package com.sysatra.ml.mobileclip

/** 贪心最长匹配 WordPiece：按空白切分，续接片段加 ## 前缀。 */
internal object WordpieceTokenizer {
    private const val MAX_INPUT_CHARS_PER_WORD = 200

    fun tokenize(text: String, vocabulary: Map<String, Int>, unkToken: String): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val output = mutableListOf<String>()
        for (word in words) {
            val chars = unicodeChars(word)
            if (chars.size > MAX_INPUT_CHARS_PER_WORD) {
                output.add(unkToken)
                continue
            }
            var start = 0
            val sub = mutableListOf<String>()
            var isBad = false
            while (start < chars.size) {
                var end = chars.size
                var curSubstr: String? = null
                // end shrinks from the word's end until a piece matches; with the vocabulary
                // {play, ##ing}, playing gives play from start 0 and then ##ing from start 4.
                while (start < end) {
                    var substr = chars.subList(start, end).joinToString("")
                    if (start > 0) {
                        substr = "##$substr"
                    }
                    if (substr in vocabulary) {
                        curSubstr = substr
                        break
                    }
                    end -= 1
                }
                if (curSubstr == null) {
                    isBad = true
                    break
                }
                sub.add(curSubstr)
                start = end
            }
            // A partial match is thrown away, so a single unmatched position turns the whole word
            // into one unknown token.
            if (isBad) {
                output.add(unkToken)
            } else {
                output.addAll(sub)
            }
        }
        return output
    }
}
