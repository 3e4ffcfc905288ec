package com.sysatra.feature.auth

/**
 * Strips spaces and dashes first; a bare 11-digit number starting with 1 gains +86, e.g.
 * 13812345678 -> +8613812345678. Unmatched input returns null.
 */
fun normalizePhoneE164(raw: String): String? {
    val s = raw.trim().replace(" ", "").replace("-", "")
    return when {
        s.startsWith("+86") && s.length == 14 -> s
        s.startsWith("86") && s.length == 13 -> "+$s"
        s.length == 11 && s.startsWith("1") -> "+86$s"
        s.startsWith("+") && s.length >= 10 -> s
        else -> null
    }
}

fun formatPhoneDigits(digits: String): String {
    // Digits past 11 are dropped; 1381234 -> "138 1234".
    val d = digits.take(11)
    return when {
        d.length <= 3 -> d
        d.length <= 7 -> "${d.take(3)} ${d.drop(3)}"
        else -> "${d.take(3)} ${d.substring(3, 7)} ${d.drop(7)}"
    }
}
