/*
 * Serializable response that holds the grouped sections; if the sections field is missing, it
 * decodes as an empty list.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class LongformGroupingResponsePayload(
    val sections: List<LongformGroupingSectionResponse> = emptyList(),
)
