package com.sysatra.feature.timeline

/** Returns this map with [key] set to the trimmed [value], or unchanged when the value is blank. */
internal fun Map<String, String>.put(key: String, value: String?): Map<String, String> {
    // Returns a new map; the receiver is never modified, and blank values return it unchanged.
    val clean = value?.trimmed() ?: return this
    return this + (key to clean)
}

/**
 * Null, empty and whitespace-only strings all become null.
 */
internal fun String?.trimmed(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
