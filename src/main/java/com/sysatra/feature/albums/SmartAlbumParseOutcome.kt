/*
 * Holds a parsed smart-album rule along with its suggested title and summary lines.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule

data class SmartAlbumParseOutcome(
    val rule: SmartAlbumRule,
    val suggestedTitle: String,
    val summaryLines: List<AlbumRuleSummaryLine>,
)
