/*
 * Estimates the body editor height in dp. It counts wrapped lines using an average glyph width,
 * then adds fixed padding, chrome and a bottom inset. Spec holds every constant the estimate uses.
 */
package com.sysatra.feature.socialpublish.domain

import kotlin.math.ceil
import kotlin.math.max

object DraftBodyEditorHeightPolicy {
    object Spec {
        const val FONT_SIZE_SP: Float = 13f
        const val LINE_HEIGHT_MULTIPLIER: Float = 1.2f
        const val HORIZONTAL_PADDING_DP: Int = 12
        const val TOP_PADDING_DP: Int = 8
        const val BOTTOM_INSET_FOR_COPY_CONTROL_DP: Int = 44
        const val TEXT_EDITOR_LINE_FRAGMENT_PADDING_DP: Int = 5
        const val TEXT_EDITOR_VERTICAL_CHROME_DP: Int = 16
        const val MIN_HEIGHT_DP: Int = 120
    }

    /** Estimates the editor height from the wrapped line count, never going below the minimum height. */
    fun preferredHeightDp(
        text: String,
        containerWidthDp: Float,
        densityScale: Float = 1f
    ): Int {
        // Subtracts both horizontal paddings and both line-fragment paddings (34 dp in total), and
        // floors the result at 1.
        val textWidthDp = max(
            1f,
            containerWidthDp - Spec.HORIZONTAL_PADDING_DP * 2 - Spec.TEXT_EDITOR_LINE_FRAGMENT_PADDING_DP * 2
        )
        val content = if (text.isEmpty()) " " else text
        // Approximate glyph width per character at the body font size.
        val charsPerLine = max(
            1,
            (textWidthDp / (7.15f * densityScale)).toInt()
        )
        var estimatedLines = 0
        for (line in content.split('\n')) {
            // Ceiling division per line: with 40 chars per line, a 90-char line gives 3 lines, and
            // an empty line still counts as 1.
            estimatedLines += (line.length.coerceAtLeast(1) + charsPerLine - 1) / charsPerLine
        }
        estimatedLines = estimatedLines.coerceAtLeast(1)
        // Example at density 1: 3 lines give 24 + 3 × 15.6 + 44 = 114.8, which rounds up to 115,
        // so the 120 minimum is returned.
        val estimatedHeight = ceil(
            (
                (Spec.TOP_PADDING_DP + Spec.TEXT_EDITOR_VERTICAL_CHROME_DP) +
                    estimatedLines * Spec.FONT_SIZE_SP * Spec.LINE_HEIGHT_MULTIPLIER * densityScale +
                    Spec.BOTTOM_INSET_FOR_COPY_CONTROL_DP
                ).toDouble()
        ).toInt()
        return max(Spec.MIN_HEIGHT_DP, estimatedHeight)
    }
}
