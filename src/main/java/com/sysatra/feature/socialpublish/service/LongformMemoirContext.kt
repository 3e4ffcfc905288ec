/*
 * Serializable holder of the required narrative text, optional style author and work ids, and
 * previous titles, each under a snake_case JSON key.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LongformMemoirContext(
    @SerialName("narrative_text") val narrativeText: String,
    @SerialName("style_author") val styleAuthorId: String? = null,
    @SerialName("style_work") val styleWorkId: String? = null,
    @SerialName("previous_titles") val previousTitles: List<String> = emptyList(),
)
