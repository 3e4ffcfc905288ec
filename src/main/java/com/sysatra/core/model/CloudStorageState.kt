package com.sysatra.core.model

/**
 * Parsed `cloud_state` value.
 */
enum class CloudStorageState(val wireValue: String) {
    Ok("ok"),
    Frozen("frozen"),
    Reclaim("reclaim"),
    ;

    /** True for the states that show the frozen banner. */
    fun showsFrozenBanner(): Boolean = this == Frozen || this == Reclaim

    companion object {
        fun fromWire(raw: String?): CloudStorageState? {
            // Case and surrounding spaces are ignored, so " Frozen " parses as Frozen.
            val key = raw?.trim()?.lowercase().orEmpty()
            if (key.isEmpty()) return null
            // Unknown values return null instead of throwing.
            return entries.firstOrNull { it.wireValue == key }
        }
    }
}
