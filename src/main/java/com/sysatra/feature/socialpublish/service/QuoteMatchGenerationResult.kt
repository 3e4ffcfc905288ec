/*
 * Groups domain quote matches and both credit counts with the query, mood tags and photo context
 * strings, and has no serialization annotation.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.CaptionQuoteMatch

data class QuoteMatchGenerationResult(
    val quotes: List<CaptionQuoteMatch>,
    val creditsRemaining: Int,
    val creditsMonthlyAvailable: Int,
    val query: String,
    val moodTags: List<String>,
    val photoContext: String,
)
