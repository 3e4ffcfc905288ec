package com.sysatra.feature.socialpublish.memoir.domain

object MemoirExportDisplayNamePolicy {

    fun trimmed(raw: String): String = raw.trim()

    /**
     * Null, empty and whitespace-only names count as placeholders, as do fixed default names and
     * phone-number shapes like "+8613800000000".
     */
    fun isPlaceholder(name: String?): Boolean {
        val trimmed = trimmed(name ?: "")
        if (trimmed.isEmpty()) return true
        when (trimmed) {
            "SysaTra 用户", "集合相册用户", "Apple 用户" -> return true
        }
        // Masked phone number, e.g. three digits, four asterisks, four digits
        if (Regex("^\\d{3}\\*{4}\\d{4}$").matches(trimmed)) return true
        // Bare phone number, optionally with a leading plus
        if (Regex("^\\+?\\d{7,}$").matches(trimmed)) return true
        return false
    }
}
