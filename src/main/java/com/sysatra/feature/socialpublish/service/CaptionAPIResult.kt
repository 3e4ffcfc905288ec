package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionVariant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Caption result as returned by the API. [flagged] gives [flaggedTerms],
 * or an empty list when the field was absent.
 */
@Serializable
data class CaptionAPIResult(
    val body: String? = null,
    val variants: List<CaptionVariant>? = null,
    @SerialName("ai_labeled") val aiLabeled: Boolean = false,
    @SerialName("flagged_terms") val flaggedTerms: List<String>? = null,
) {
    /**
     * Callers can iterate this without null checks, while flaggedTerms itself still tells an
     * absent field apart from an explicit empty list.
     */
    val flagged: List<String> get() = flaggedTerms ?: emptyList()
}
