/*
 * Looks up the media ids for a recommendation row and passes them to onJoinSocialDraft only when
 * the list is non-empty.
 */
package com.sysatra.feature.socialpublish.ui

internal suspend fun joinSocialDraftFromRow(
    model: SocialPublishHubViewModel,
    row: HubRecommendationRow,
    onJoinSocialDraft: (List<Long>) -> Unit,
) {
    val ids = model.mediaIdsForRecommendation(row)
    if (ids.isNotEmpty()) onJoinSocialDraft(ids)
}
