/*
 * Carries one quote identifier, serialized under the JSON key quote_id.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuoteMatchAdoptRequest(
    @SerialName("quote_id") val quoteId: String,
)
