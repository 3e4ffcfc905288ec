/*
 * Holds one extracted digest under its ref, with an optional group, an optional place and
 * freshness days.
 */
package com.sysatra.feature.socialpublish.domain

data class SocialDraftExtractedItem(
    val ref: String,
    val extracted: SocialDigestExtracted,
    val groupId: String? = null,
    val freshnessDays: Int = 0,
    val place: String? = null,
)
