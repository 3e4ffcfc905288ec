/*
 * Splits a string into one entry per Unicode code point, so a surrogate pair stays together as one
 * string.
 */
@file:JvmName("CNCLIPTokenizerKt")

package com.sysatra.ml.mobileclip

/** 将字符串拆成 Unicode 码点对应的字符序列。 */
internal fun unicodeChars(text: String): List<String> {
    val out = mutableListOf<String>()
    var i = 0
    while (i < text.length) {
        val cp = text.codePointAt(i)
        out.add(String(Character.toChars(cp)))
        i += Character.charCount(cp)
    }
    return out
}
