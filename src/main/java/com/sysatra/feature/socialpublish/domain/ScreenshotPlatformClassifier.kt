package com.sysatra.feature.socialpublish.domain

import kotlin.math.abs

/**
 * Rule-based platform classifier for screenshot imports. OCR text and a
 * dominant hue are passed in as plain inputs. Pure keyword counting with a
 * fixed confidence heuristic (hit share + decisive-margin bonus).
 */
object ScreenshotPlatformClassifier {

    /**
     * Coarse dominant-color bucket, pre-computed by the caller.
     */
    enum class Hue {
        RED,
        GREEN,
        OTHER,
    }

    data class Result(
        /** Best-guess platform, or null when total hits are below [MIN_TOTAL_HITS] or tied. */
        val platform: SocialPlatform?,
        /** 0.0..1.0; low means "ambiguous / unknown". */
        val confidence: Double,
    )

    private val xiaohongshuKeywords = listOf(
        "\u7b14\u8bb0", "\u5c0f\u7ea2\u4e66", "\u6536\u85cf", "\u8bf4\u70b9\u4ec0\u4e48", "RED", "\u53d1\u73b0\u597d\u751f\u6d3b", "Xiaohongshu", "Notes",
    )

    private val wechatKeywords = listOf(
        "\u670b\u53cb\u5708", "\u5168\u6587", "\u5206\u949f\u524d", "\u5c0f\u65f6\u524d", "\u6628\u5929", "Yesterday", "WeChat", "Moments", "mins ago",
    )

    /** Minimum total hits (keywords plus hue bonus) before either rule may win (below that => unknown). */
    private const val MIN_TOTAL_HITS = 2

    /** Bonus confidence when the winner's hit count leads the loser by this many or more. */
    private const val DECISIVE_MARGIN = 2

    /**
     * Each keyword counts once however often it appears; the test is a case-insensitive substring
     * match.
     */
    private fun hitCount(text: String, keywords: List<String>): Int =
        keywords.count { keyword -> text.contains(keyword, ignoreCase = true) }

    fun classify(ocrText: String, dominantHue: Hue = Hue.OTHER): Result {
        var xhsHits = hitCount(ocrText, xiaohongshuKeywords)
        var wechatHits = hitCount(ocrText, wechatKeywords)
        // The hue adds one hit, so a RED hue plus a single keyword already reaches MIN_TOTAL_HITS.
        when (dominantHue) {
            Hue.RED -> xhsHits++
            Hue.GREEN -> wechatHits++
            Hue.OTHER -> Unit
        }

        val totalHits = xhsHits + wechatHits
        // Ties return unknown here, so the >= below never picks XIAOHONGSHU on equal counts.
        if (totalHits < MIN_TOTAL_HITS || xhsHits == wechatHits) {
            return Result(platform = null, confidence = 0.0)
        }

        val platform = if (xhsHits >= wechatHits) {
            SocialPlatform.XIAOHONGSHU
        } else {
            SocialPlatform.WECHAT_MOMENTS
        }
        val margin = abs(xhsHits - wechatHits)
        // Example: 4 vs 1 gives margin 3, total 5, so 0.6 + 0.3 = 0.9; 3 vs 1 gives 0.5 + 0.3 =
        // 0.8; 2 vs 1 gives about 0.33.
        val confidence = minOf(1.0, margin.toDouble() / totalHits + if (margin >= DECISIVE_MARGIN) 0.3 else 0.0)
        return Result(platform = platform, confidence = confidence)
    }
}
