/*
 * Lowercases and trims text, splits on whitespace, and maps each word to its hashCode masked to 15
 * bits (0 to 32767). It keeps at most 77 ids, without padding, and returns null for blank input.
 */
package com.sysatra.ml.mobileclip

object ClipTextTokenizer {
    private const val UNKNOWN_TOKEN = 0
    private const val MAX_TOKEN_LENGTH = 77

    fun tokenize(text: String): IntArray? {
        val cleaned = text.trim().lowercase()
        if (cleaned.isEmpty()) return null

        val pieces = cleaned.split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .map { piece -> piece.hashCode() and 0x7FFF }
            .take(MAX_TOKEN_LENGTH)

        return pieces.takeIf { it.isNotEmpty() }?.toIntArray()
    }
}
