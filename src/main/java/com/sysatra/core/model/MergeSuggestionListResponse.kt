/*
 * Serializable wrapper that carries a list of merge suggestions as one response body.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MergeSuggestionListResponse(val suggestions: List<MergeSuggestionDto>)
