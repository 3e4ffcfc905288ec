package com.sysatra.core.model

/**
 * Normalizes a person name for filtering: trimmed and lowercased.
 */
object PersonFilterName {
    /**
     * Lowercasing ignores the device locale, so "  Anna " and "ANNA" both become "anna".
     */
    fun normalize(raw: String): String = raw.trim().lowercase()
}
