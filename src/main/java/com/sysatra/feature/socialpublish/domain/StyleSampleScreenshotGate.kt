package com.sysatra.feature.socialpublish.domain

import java.util.Locale

/**
 * Pure default OCR screenshot gate for style samples.
 *
 * It is deterministic, local and free of side effects; it emits either a confident verdict or
 * UNCERTAIN. Platform and exclusion terms are matched against the raw OCR text: native-script
 * terms by plain containment, Latin terms case-insensitively and word-bounded.
 */
object StyleSampleScreenshotGate {

    /** Revision number of this gate's rules. */
    const val REVISION: Int = 1

    /**
     * Deterministic screenshot gate. Anything that cannot be positively recognized becomes
     * UNCERTAIN.
     */
    fun decide(ocrText: String): StyleSampleScreenshotDecision {
        // Own-app terms are checked first, so a screenshot of this app that names a platform is
        // still excluded.
        if (containsAny(Keyword.ownApp, ocrText) || containsLatin(Keyword.ownAppLatin, ocrText)) {
            return StyleSampleScreenshotDecision(
                placement = StyleSampleScreenshotPlacement.EXCLUDE,
                excludeReason = StyleSampleExcludeReason.OWN_APP,
            )
        }
        // The platform match runs before the exclusion lists, so a platform post that mentions
        // payment or a verification code is included.
        matchingPlatform(ocrText)?.let { platform ->
            return StyleSampleScreenshotDecision(
                placement = StyleSampleScreenshotPlacement.INCLUDE,
                platform = platform,
            )
        }
        // Exclusion reasons are tried in a fixed order: logistics, then payment, then verification
        // code. Text that hits several gets the first reason.
        if (containsAny(Keyword.logistics, ocrText)) {
            return StyleSampleScreenshotDecision(
                placement = StyleSampleScreenshotPlacement.EXCLUDE,
                excludeReason = StyleSampleExcludeReason.LOGISTICS,
            )
        }
        if (containsAny(Keyword.payment, ocrText)) {
            return StyleSampleScreenshotDecision(
                placement = StyleSampleScreenshotPlacement.EXCLUDE,
                excludeReason = StyleSampleExcludeReason.PAYMENT,
            )
        }
        if (containsAny(Keyword.verificationCode, ocrText)) {
            return StyleSampleScreenshotDecision(
                placement = StyleSampleScreenshotPlacement.EXCLUDE,
                excludeReason = StyleSampleExcludeReason.VERIFICATION_CODE,
            )
        }
        // Text that matches no term, including empty text, stays UNCERTAIN rather than EXCLUDE.
        return StyleSampleScreenshotDecision(
            placement = StyleSampleScreenshotPlacement.UNCERTAIN,
        )
    }

    private fun matchingPlatform(text: String): StyleSampleSourcePlatform? {
        // List order is priority: text with both WeChat Moments and Xiaohongshu terms yields
        // WECHAT_MOMENTS.
        val ordered = listOf(
            Triple(StyleSampleSourcePlatform.WECHAT_MOMENTS, Keyword.wechatMoments, Keyword.wechatMomentsLatin),
            Triple(StyleSampleSourcePlatform.XIAOHONGSHU, Keyword.xiaohongshu, Keyword.xiaohongshuLatin),
            Triple(StyleSampleSourcePlatform.DIANPING, Keyword.dianping, Keyword.dianpingLatin),
            Triple(StyleSampleSourcePlatform.DOUYIN, Keyword.douyin, Keyword.douyinLatin),
            Triple(StyleSampleSourcePlatform.INSTAGRAM, emptyList(), Keyword.instagramLatin),
            Triple(StyleSampleSourcePlatform.ZHIHU, Keyword.zhihu, Keyword.zhihuLatin),
        )
        return ordered.firstOrNull { (_, zh, en) -> containsAny(zh, text) || containsLatin(en, text) }?.first
    }

    /**
     * Empty terms are skipped because every string contains the empty string.
     */
    private fun containsAny(terms: List<String>, text: String): Boolean =
        terms.any { term -> term.isNotEmpty() && text.contains(term) }

    /**
     * Case-insensitive *word-bounded* Latin match: only flag a term whose occurrence is not flanked
     * by ASCII letters on either side, so terms embedded in longer words do not match.
     */
    private fun containsLatin(terms: List<String>, text: String): Boolean {
        // Folding with Locale.ROOT keeps matches independent of the device locale, such as the
        // Turkish dotted and dotless i.
        val folded = text.lowercase(Locale.ROOT)
        return terms.any { term ->
            val needle = term.lowercase(Locale.ROOT)
            if (needle.isEmpty()) return@any false
            var start = 0
            // The loop stops once the unsearched tail is shorter than the needle.
            while (start <= folded.length - needle.length) {
                val idx = folded.indexOf(needle, start)
                if (idx < 0) break
                // Example: "fotonestapp" fails because a letter follows the term, while
                // "SysaTra:" matches.
                val before = idx == 0 || !folded[idx - 1].isAsciiLetter()
                start = idx + needle.length
                val after = start == folded.length || !folded[start].isAsciiLetter()
                if (before && after) return@any true
            }
            false
        }
    }

    /**
     * Only ASCII letters block a boundary, so a digit or CJK character next to a term still counts
     * as a word edge, e.g. "Douyin2" matches.
     */
    private fun Char.isAsciiLetter(): Boolean = this in 'A'..'Z' || this in 'a'..'z'

    /** Platform-identifying and exclusion vocabulary matched against OCR text. */
    private object Keyword {
        val ownApp = listOf("集合相册", "发布素材库")
        val ownAppLatin = listOf("SysaTra")

        val wechatMoments = listOf("朋友圈")
        val wechatMomentsLatin = listOf("Moments")

        val xiaohongshu = listOf("小红书", "说点什么", "猜你想搜")
        val xiaohongshuLatin = listOf("Xiaohongshu", "Say Something")

        val dianping = listOf("大众点评")
        val dianpingLatin = listOf("Dianping")

        /**
         * Any text containing the longer term also contains the shorter one, so the longer term
         * adds no extra match.
         */
        val douyin = listOf("抖音", "抖音号")
        val douyinLatin = listOf("Douyin", "TikTok")

        val instagramLatin = listOf("Instagram")

        val zhihu = listOf("知乎", "写回答")
        val zhihuLatin = listOf("Zhihu")

        val logistics = listOf("运单号", "快递单号", "取件码", "物流详情", "菜鸟裹裹")
        val payment = listOf("支付成功", "付款成功", "收款成功")
        val verificationCode = listOf("验证码")
    }
}
