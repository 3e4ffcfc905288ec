package com.sysatra.feature.socialpublish.domain

/**
 * Controls which text components are included in a paste format.
 */
data class LongformPasteFormatOptions(
    val includeTitle: Boolean = true,
    val includePresetPrefix: Boolean = true,
    val appendAILabel: Boolean = true,
) {
    /**
     * segmentCopy(true, true), a single-chunk copy, equals FULL_ARTICLE because data class
     * equality compares all three flags.
     */
    companion object {
        /** All components included. */
        val FULL_ARTICLE = LongformPasteFormatOptions()

        /**
         * Segment copy: title + prefix only on first chunk, AI label only on last chunk.
         */
        fun segmentCopy(isFirstChunk: Boolean, isLastChunk: Boolean) = LongformPasteFormatOptions(
            includeTitle = isFirstChunk,
            includePresetPrefix = isFirstChunk,
            appendAILabel = isLastChunk,
        )
    }
}
