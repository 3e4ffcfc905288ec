package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One suggested pair of persons to merge, with their display names and the
 * `similarity` of the pair. `sameName` flags that the two persons share a name.
 */
@Serializable
data class MergeSuggestionDto(
    @SerialName("person_a_id") val personAId: String,
    @SerialName("person_a_display_name") val personADisplayName: String,
    @SerialName("person_b_id") val personBId: String,
    @SerialName("person_b_display_name") val personBDisplayName: String,
    @SerialName("similarity") val similarity: Float,
    @SerialName("same_name") val sameName: Boolean = false,
) {
    // Order-independent key for the pair: the two ids sorted and joined with '|'.
    val pairId: String
        get() {
            val lo: String
            val hi: String
            // Strings compare by UTF-16 code unit, so swapping the two ids gives the same key: ids
            // "b" and "a" yield "a|b". Equal ids yield "a|a".
            if (personAId <= personBId) {
                lo = personAId
                hi = personBId
            } else {
                lo = personBId
                hi = personAId
            }
            return "$lo|$hi"
        }
}
