/*
 * Checks nickname length on the trimmed text.
 */
package com.sysatra.feature.profile

/**
 * Nickname rules: 2–12 characters after trim.
 */
object UserDisplayNamePolicy {
    const val MIN_LENGTH = 2
    const val MAX_LENGTH = 12

    fun trimmed(raw: String): String = raw.trim()

    /**
     * Both ends are inclusive: "  ab  " trims to 2 and passes, while all-whitespace input trims to
     * 0 and fails.
     */
    fun isValidLength(name: String): Boolean {
        val length = trimmed(name).length
        return length in MIN_LENGTH..MAX_LENGTH
    }

    fun previewName(name: String): String = name
}
