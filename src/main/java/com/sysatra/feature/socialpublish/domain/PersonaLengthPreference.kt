/*
 * Serializable length choice; each entry's serial name equals its rawValue, so fromRaw can parse
 * stored strings back.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PersonaLengthPreference(val rawValue: String) {
    @SerialName("short") SHORT("short"),
    @SerialName("standard") STANDARD("standard"),
    @SerialName("long") LONG("long");

    companion object {
        /**
         * Matching is case-sensitive; null or unknown input yields STANDARD.
         */
        fun fromRaw(raw: String?): PersonaLengthPreference = entries
            .firstOrNull { it.rawValue == raw } ?: STANDARD
    }
}
