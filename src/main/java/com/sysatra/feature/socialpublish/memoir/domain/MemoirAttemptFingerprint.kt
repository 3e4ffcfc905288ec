package com.sysatra.feature.socialpublish.memoir.domain

import java.security.MessageDigest

/**
 * Stable fingerprint of a memoir attempt's inputs: years are sorted, refs keep their order.
 * Style hints participate: same inputs under a different style give a different fingerprint.
 */
object MemoirAttemptFingerprint {
    const val HEX_PREFIX_LENGTH = 32

    fun make(
        selectedYears: List<Int>,
        orderedRefs: List<String>,
        targetTextLength: Int,
        targetPreset: String,
        styleAuthorId: String? = null,
        styleWorkId: String? = null,
    ): String {
        // Year order is ignored, but reordering refs changes the fingerprint.
        val yearsPart = selectedYears.sorted().joinToString(",")
        // U+001F keeps a comma inside a ref from shifting the boundaries between refs.
        val refsPart = orderedRefs.joinToString("\u001F")
        // A null style id and an empty one produce the same fingerprint.
        val input = listOf(
            "years=$yearsPart",
            "refs=$refsPart",
            "length=$targetTextLength",
            "preset=$targetPreset",
            "author=${styleAuthorId.orEmpty()}",
            "work=${styleWorkId.orEmpty()}",
        ).joinToString("|")
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // This keeps 32 hex characters, which is 128 of the 256 digest bits.
        return digest.joinToString("") { "%02x".format(it) }.take(HEX_PREFIX_LENGTH)
    }
}
