package com.sysatra.core.model

/**
 * Raw values must stay distinct ignoring case, or fromRaw returns the first match.
 */
enum class AlbumDescriptionTone(
    val raw: String,
    val displayName: String
) {
    Warm("warm", "温情"),
    Documentary("documentary", "纪实"),
    Literary("literary", "文艺");

    companion object {
        // Case-insensitive lookup by raw value; unknown or missing values fall back to Warm.
        fun fromRaw(raw: String?): AlbumDescriptionTone {
            return entries.firstOrNull { it.raw.equals(raw, ignoreCase = true) } ?: Warm
        }
    }
}
