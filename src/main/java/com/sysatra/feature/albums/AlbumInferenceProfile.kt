/*
 * Three album grouping profiles, each with its stored string; fromRaw returns null for null or
 * unmatched strings.
 */
package com.sysatra.feature.albums

enum class AlbumInferenceProfile(val rawValue: String) {
    SameFace("sameFace"),
    SamePlace("samePlace"),
    SameEvent("sameEvent");

    companion object {
        fun fromRaw(raw: String?): AlbumInferenceProfile? = entries.find { it.rawValue == raw }
    }
}
