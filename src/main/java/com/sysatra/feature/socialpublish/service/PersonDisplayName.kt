package com.sysatra.feature.socialpublish.service

/**
 * Display-name placeholder policy for persons.
 */
object PersonDisplayName {
    private val PLACEHOLDERS = setOf("未知", "未命名", "陌生人")

    /**
     * Surrounding whitespace is ignored; otherwise only an exact match counts.
     */
    fun isPlaceholder(name: String): Boolean = name.trim() in PLACEHOLDERS
}
