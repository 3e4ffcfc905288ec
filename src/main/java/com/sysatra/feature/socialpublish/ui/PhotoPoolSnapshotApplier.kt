/*
 * Applies a new photo order to the draft by capping it, reassembling the caption context against
 * the previous snapshot, publishing the result to UI state, persisting it and then refreshing the
 * weather. The state and the caption history store both receive the assembled order, not the raw
 * input. The in-memory update comes before the store write.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewPhotoPoolPolicy
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedGroupsPersistence
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper

import kotlinx.coroutines.flow.update

internal suspend fun applyPhotoPoolSnapshot(
    orderedRefs: List<String>,
    model: SocialDraftEntryViewModel,
    snapshot: SocialDraftEntryUiState,
    platform: SocialPlatform,
    collapsedGroups: List<SimilarPhotoGrouper.Group>,
    pinnedDraftPoolRefs: Set<String>,
) {
    // Capping happens first so that the assembler, the state and the persisted session all work
    // from the same bounded list.
    val capped = DraftPreviewPhotoPoolPolicy.cappedOrderedRefs(orderedRefs)
    val assembled = model.draftContextAssembler.reorderAssembled(
        records = snapshot.records,
        orderedRefs = capped,
        previousOrderedRefs = snapshot.orderedRefs,
        previousContext = snapshot.captionContext,
        platform = platform,
        personaSelection = model.personaSelection(),
    )
    // Collapsed groups become a map from each kept ref to its folded refs. The channel suggestion
    // is derived from the final photo count.
    model._state.update {
        it.copy(
            orderedRefs = assembled.orderedRefs,
            captionContext = assembled.context,
            modificationDatesByRef = assembled.modificationDatesByRef,
            collapsedGroups = collapsedGroups
                .associate { it.keptRef to it.foldedRefs },
            draftPoolPinnedRefs = pinnedDraftPoolRefs,
            channelSuggestion = DraftChannelSuggestPolicy.suggestion(assembled.orderedRefs.size),
        )
    }
    // Writes the same assembled order under the current draft id, so the stored order matches the
    // one shown.
    model.captionHistoryStore.updateDraftSessionState(
        sessionId = model.currentDraftId,
        orderedRefs = assembled.orderedRefs,
        collapsedGroupsJson = DraftCollapsedGroupsPersistence.encode(collapsedGroups),
        draftPoolPinnedRefsRaw = model.captionHistoryStore.encodeStringSet(pinnedDraftPoolRefs),
    )
    // Runs last, once the state already holds the new order.
    model.refreshWeatherEnvironment()
}
