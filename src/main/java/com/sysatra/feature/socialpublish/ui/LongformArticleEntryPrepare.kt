/*
 * Loads the records for the given media ids from the local database and seeds the entry screen
 * state from them and from the caller's initial values. It then refreshes the billing estimate and
 * runs auto-fill. Both of those read the records and style from the state written here, so they
 * must come after the assignment.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformAutoFillService
import com.sysatra.feature.socialpublish.domain.LongformEntryFormPolicy
import com.sysatra.feature.socialpublish.domain.LongformSupplementaryFieldSpec

internal suspend fun LongformArticleEntryViewModel.prepareEntry(
    mediaIds: List<Long>,
    initialPlaceName: String?,
    initialArticleStyle: LongformArticleStyle,
    initialSupplementaryValues: List<KeyFactValue>,
    initialTopic: String,
    initialTargetTextLength: Int,
    initialCreditsRemaining: Int,
    hasArticleGrouping: Boolean,
    groupingSessionId: String?,
) {
    // Assets that are no longer in the local database are skipped.
    val assets = mediaIds.mapNotNull { id -> database.localAssetDao().getById(id) }
    this.initialPlaceName = initialPlaceName
    // Clearing the per-style snapshots stops values stashed in an earlier entry session from being
    // restored by a style switch in this one.
    perStyleSupplementarySnapshots.clear()
    val style = initialArticleStyle
    // The caller's supplementary values go through sanitizedValues for the starting style before
    // they reach the state.
    val supplementary = LongformSupplementaryFieldSpec.sanitizedValues(initialSupplementaryValues, style)
    val anchor = LongformAutoFillService.firstGpsAnchor(assets.toSnapshots())
    // Replaces the whole state instead of copying it, so fields not passed here, such as isRunning
    // or variants, go back to their defaults. The target length is clamped, so 8000 becomes 5000
    // and 100 becomes 500.
    _state.value = LongformArticleEntryUiState(
        records = assets,
        topic = LongformEntryFormPolicy.seedTopic(initialTopic, style),
        articleStyle = style,
        targetTextLength = initialTargetTextLength.coerceIn(500, 5000),
        supplementaryValues = supplementary,
        anchorLat = anchor?.first,
        anchorLng = anchor?.second,
        creditsRemaining = initialCreditsRemaining,
        hasArticleGrouping = hasArticleGrouping,
        groupingSessionId = groupingSessionId,
    )
    // The estimate uses the record count and target length from the state just written.
    refreshBillingEstimate()
    runAutoFill()
}
