/*
 * Repeatedly trims picture and capture words from the end and a location prefix from the start
 * until a full pass changes nothing. Stacked wrappers therefore reduce in one call; for example
 * 在公园拍的照片 loses 的照片, then 拍, then 在, and becomes 公园. Each strip needs text to remain afterwards,
 * so a query that is only a wrapper word is returned unchanged. stripStopWords separately removes
 * leading request phrases.
 */
package com.sysatra.feature.timeline

/**
 * Strips conversational wrappers only (e.g. `猫的照片` → `猫`).
 */
object SearchQueryNormalizer {
    private object Pattern {
        val suffixStrip = listOf("的照片", "的图片", "的相片", "的图", "照片", "图片", "相片", "照")
        val captureSuffix = listOf("拍的", "拍")
        val prefixStrip = listOf("在")
        val stopWords = listOf("我想找", "帮我找", "所有")
    }

    fun normalize(query: String): String {
        var q = collapseWhitespace(query.trim())
        if (q.isEmpty()) return q

        var changed: Boolean
        do {
            changed = false
            for (suffix in Pattern.suffixStrip) {
                // Within a pass, suffixes are tried in list order, so 的照片 is removed before the
                // shorter 照片 can leave a trailing 的.
                if (q.endsWith(suffix) && q.length > suffix.length) {
                    q = collapseWhitespace(q.dropLast(suffix.length))
                    changed = true
                }
            }
            for (suffix in Pattern.captureSuffix) {
                if (q.endsWith(suffix) && q.length > suffix.length) {
                    q = collapseWhitespace(q.dropLast(suffix.length))
                    changed = true
                }
            }
            for (prefix in Pattern.prefixStrip) {
                if (q.startsWith(prefix) && q.length > prefix.length) {
                    q = collapseWhitespace(q.drop(prefix.length))
                    changed = true
                }
            }
        } while (changed)

        return q
    }

    fun stripStopWords(query: String): String? {
        var q = collapseWhitespace(query.trim())
        if (q.isEmpty()) return null
        var changed = false
        for (stop in Pattern.stopWords) {
            if (q.startsWith(stop) && q.length > stop.length) {
                q = collapseWhitespace(q.drop(stop.length))
                changed = true
            }
        }
        // Null covers both blank input and a query that no stop word led, which separates an
        // unchanged query from a stripped one.
        return q.takeIf { changed && it.isNotEmpty() }
    }

    private fun collapseWhitespace(text: String): String = text.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")
}
