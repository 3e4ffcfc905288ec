package com.sysatra.feature.socialpublish.domain

/**
 * Pure, Android-free rules for segment copy / next / previous in the long-form editor.
 */
object LongformSegmentCopySpec {

    enum class CopyOrigin { MANUAL, NAVIGATION }

    /**
     * Whether copying a segment should mark it as published. Only a manual copy may; a navigation
     * preview/advance never does.
     */
    fun marksPublished(origin: CopyOrigin): Boolean = origin == CopyOrigin.MANUAL

    /**
     * Validate a candidate neighbour index against [0, total). Returns null when it is out of
     * range.
     */
    fun adjacentIndex(from: Int, step: Int, total: Int): Int? {
        // With no segments no index is valid, e.g. from=0, step=1, total=0 gives null.
        if (total <= 0) return null
        val next = from + step
        // E.g. from=4, step=1, total=5 gives 5, which is outside 0 until 5, so null.
        return if (next in 0 until total) next else null
    }

    /**
     * Canonical form used for clipboard verification: normalize \r\n/\r to \n, turn non-breaking
     * spaces into plain spaces, strip trailing spaces/tabs per line, and trim. Applied to both the
     * expected text and the text read back.
     */
    fun normalizeClipboardText(text: String?): String {
        if (text == null) return ""
        // Normalize EOL first, then strip per-line trailing spaces/tabs, then trim.
        return text
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace('\u00A0', ' ')
            .split("\n")
            .joinToString("\n") { it.replace(Regex("[ \\t]+$"), "") }
            .trim()
    }

    /** Length-prefixed signature of the normalized text. */
    fun clipboardSignature(text: String?): String {
        val normalized = normalizeClipboardText(text)
        // E.g. "ab \r\n" normalizes to "ab" and signs as "2:ab".
        return "${normalized.length}:$normalized"
    }

    enum class ClipboardVerdict { VERIFIED, STALE, MISMATCH, UNVERIFIABLE }

    /**
     * Classify what a clipboard READ-BACK means after writing [expected].
     *  - [VERIFIED]: read-back signature matches the signature of [expected].
     *  - [STALE]    : read-back signature equals the non-empty [previousSignature].
     *  - [MISMATCH] : read-back is readable but matches neither.
     *  - [UNVERIFIABLE]: no read-back was available.
     */
    fun classifyClipboardReadback(
        expected: String,
        actual: String?,
        previousSignature: String? = null,
    ): ClipboardVerdict {
        // A null read-back is UNVERIFIABLE, while an empty string is readable and signs as "0:".
        if (actual == null) return ClipboardVerdict.UNVERIFIABLE
        val actualSig = clipboardSignature(actual)
        val expectedSig = clipboardSignature(expected)
        // Checked before STALE, so when the new and previous text normalize alike the verdict is
        // VERIFIED.
        if (actualSig == expectedSig) return ClipboardVerdict.VERIFIED
        // An empty previous signature never matches, since every signature holds at least "0:".
        if (previousSignature != null && previousSignature.isNotEmpty() && actualSig == previousSignature) {
            return ClipboardVerdict.STALE
        }
        return ClipboardVerdict.MISMATCH
    }
}
