package com.sysatra.core.database

/**
 * Single rule for "this cluster has a human-readable label".
 * Blank / whitespace-only counts as unnamed.
 */
object PersonDisplayName {
    /**
     * Trims both ends, so null, "" and "   " all give null.
     */
    fun effective(raw: String?): String? = raw?.trim()?.takeIf { it.isNotEmpty() }

    fun isNamed(raw: String?): Boolean = effective(raw) != null
}
