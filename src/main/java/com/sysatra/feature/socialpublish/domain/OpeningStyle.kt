/*
 * Enumerates opening styles, each serialized under the same string it stores in rawValue, so JSON
 * names and fromRaw lookups agree.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OpeningStyle(val rawValue: String) {
    @SerialName("straightforward") STRAIGHTFORWARD("straightforward"),
    @SerialName("emotionFirst") EMOTION_FIRST("emotionFirst"),
    @SerialName("questionFirst") QUESTION_FIRST("questionFirst"),
    @SerialName("timePlaceFirst") TIME_PLACE_FIRST("timePlaceFirst");

    companion object {
        /**
         * Matches rawValue exactly and case-sensitively; any other text, such as "EmotionFirst",
         * yields STRAIGHTFORWARD instead of failing.
         */
        fun fromRaw(raw: String): OpeningStyle =
            entries.firstOrNull { it.rawValue == raw } ?: STRAIGHTFORWARD
    }
}
