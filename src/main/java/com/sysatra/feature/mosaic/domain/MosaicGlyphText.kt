package com.sysatra.feature.mosaic.domain

/**
 * 单瓦格字文本的显示端长度校验。
 * 纯 domain 对象（不 import android.*、不解码位图）：输入 String，输出
 * sealed Evaluation ∈ {Accepted(text), ExceedsBudget(width), ExceedsHardCap, Empty}。
 *
 * 字符宽权重：中文/全角 1 个单位、英文/数字半角 0.5 个单位、
 * 标点/空白不计。硬上限 [MAX_CJK_COUNT] 个汉字或 [MAX_LATIN_COUNT] 个西文字符；
 * 总字宽上限 [MAX_WIDTH_BUDGET] 个中文单位；超硬上限优先判定为 HardCap，
 * 不超硬但超字宽预算判定为 Budget。
 *
 * 空串语义：evaluate → [Evaluation.Empty]；resolvedOrDefault → 默认字"爱"。
 */
object MosaicGlyphText {

    /** 汉字（全角）单位字宽权重（中文字宽 = 基准字宽 1）。 */
    const val CJK_WIDTH_UNIT = 1.0f

    /** 英文/数字（半角）单位字宽权重（半个中文字宽 = 0.5）。 */
    const val LATIN_WIDTH_UNIT = 0.5f

    /** 硬上限：最多 2 个 CJK 汉字。 */
    const val MAX_CJK_COUNT = 2

    /** 硬上限：最多 6 个英文/数字半角字符。 */
    const val MAX_LATIN_COUNT = 6

    /** 字宽预算：合计最多 2 个中文字宽的总字宽（如 1 汉字+各 0.5 英文/数字）。 */
    const val MAX_WIDTH_BUDGET = 2.0f

    /**
     * 可用于瓦格渲染的字符白名单：CJK 汉字 + ASCII 英文字母/数字。
     * 标点/emoji/控制符/空白在此集合之外，[sanitize] 清洗时剥离。
     */
    fun sanitize(raw: String): String =
        buildString {
            // Each Char is one UTF-16 unit, so characters outside the BMP (emoji, CJK extension B)
            // split into surrogates that match neither check and are dropped.
            for (ch in raw.trim()) {
                if (isCjk(ch) || isLatinOrDigit(ch)) append(ch)
            }
        }

    /** 字串的总字宽 = Σ 单字字宽权重（CJK=1, Latin/数字=0.5，标点/空白=0）。 */
    fun widthOf(text: String): Float {
        var total = 0f
        for (ch in text) {
            total += when {
                isCjk(ch) -> CJK_WIDTH_UNIT
                isLatinOrDigit(ch) -> LATIN_WIDTH_UNIT
                else -> 0f
            }
        }
        return total
    }

    fun evaluate(raw: String): Evaluation {
        val sanitized = sanitize(raw)
        // Input made only of punctuation, spaces or emoji, such as "!!", cleans to "" and counts
        // as Empty.
        if (sanitized.isEmpty()) return Evaluation.Empty
        var cjkCount = 0
        var latinCount = 0
        for (ch in sanitized) {
            when {
                isCjk(ch) -> cjkCount++
                isLatinOrDigit(ch) -> latinCount++
            }
        }
        // The hard cap is checked before the width budget: seven Latin characters (width 3.5) give
        // ExceedsHardCap, not ExceedsBudget.
        if (cjkCount > MAX_CJK_COUNT || latinCount > MAX_LATIN_COUNT) {
            return Evaluation.ExceedsHardCap
        }
        val width = widthOf(sanitized)
        // The comparison is strict: 1 CJK + 2 Latin = 2.0 is accepted; 1 CJK + 3 Latin = 2.5 is
        // rejected. Latin-only text therefore stops at 4 characters, below the cap of 6.
        if (width > MAX_WIDTH_BUDGET) {
            return Evaluation.ExceedsBudget(width)
        }
        // Returns the cleaned text, not the raw input: "a-b" gives "ab".
        return Evaluation.Accepted(sanitized)
    }

    /**
     * 解析实际显示的文字。
     * Accepted → 该字；其它（Empty/ExceedsBudget/ExceedsHardCap）→ 默认字"爱"。
     */
    fun resolvedOrDefault(raw: String): String =
        (evaluate(raw) as? Evaluation.Accepted)?.text ?: DEFAULT_GLYPH

    /** 默认字（空字兜底）。 */
    private const val DEFAULT_GLYPH = "爱"

    /** ASCII 英文字母（a–z/A–Z）与数字（0–9）判定——半角字宽 0.5。 */
    fun isLatinOrDigit(ch: Char): Boolean = ch.code < 0x80 && ch.isLetterOrDigit()

    /** CJK 汉字判定：U+4E00–U+9FFF（基本）、U+3400–U+4DBF（扩A）、U+F900–U+FAFF（兼容）。 */
    fun isCjk(ch: Char): Boolean =
        ch.code in 0x4E00..0x9FFF ||
            ch.code in 0x3400..0x4DBF ||
            ch.code in 0xF900..0xFAFF

    sealed class Evaluation {
        data class Accepted(val text: String) : Evaluation()
        data class ExceedsBudget(val width: Float) : Evaluation()
        data object ExceedsHardCap : Evaluation()
        data object Empty : Evaluation()
    }
}
