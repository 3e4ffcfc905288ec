/*
 * Runs the smart album rule estimate against the database and repository, skipping excludeAlbumId,
 * and passes the result, which may be null, to onResult.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule

internal suspend fun AlbumsViewModel.estimateSmartAlbumMatchesCoroutine(
    rule: SmartAlbumRule,
    excludeAlbumId: String?,
    onResult: (SmartAlbumRuleMatchEstimate?) -> Unit,
) {
    onResult(
        SmartAlbumRuleCandidateBuilder.estimateRuleMatches(rule, database, repository, excludeAlbumId),
    )
}
