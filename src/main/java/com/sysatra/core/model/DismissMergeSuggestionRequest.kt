/*
 * Holds two person ID strings, serialized to JSON as person_a_id and person_b_id.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DismissMergeSuggestionRequest(
    @SerialName("person_a_id") val personAId: String,
    @SerialName("person_b_id") val personBId: String,
)
