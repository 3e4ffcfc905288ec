/*
 * Computes a match estimate for a smart album rule in this album and passes it to onResult.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule

internal suspend fun AlbumDetailViewModel.estimateSmartAlbumRuleMatches(
    rule: SmartAlbumRule,
    onResult: (SmartAlbumRuleMatchEstimate) -> Unit,
) {
    onResult(SmartAlbumRuleCandidateBuilder.estimateRuleMatches(rule, database, repository, albumId))
}
