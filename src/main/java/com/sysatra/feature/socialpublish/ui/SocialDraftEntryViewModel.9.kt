package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.DraftPreviewPhotoDismissPolicy
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SocialDraftEntryViewModel(
    private val draftContextAssembler: SocialDraftContextAssembler,
    private val captionHistoryStore: CaptionGenerationHistoryStore
) : ViewModel() {
    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    var currentDraftId: String? = null
    private var memoirExcludedRefs: Set<String> = emptySet()

    fun addPhotos(
        picked: List<LocalAssetEntity>,
        platform: SocialPlatform
    ) {
        val snapshot = _state.value
        val existing = snapshot.orderedRefs.toSet()
        // Picks already in the draft are dropped before the slot cap, so they never use up a slot.
        val additions = picked
            .filter { it.mediaId.toString() !in existing }
            .take(remainingPhotoSlots(platform))
        // With nothing new to add, there is no rebuild and no history write.
        if (additions.isEmpty()) return
        val newRecords = snapshot.records + additions
        val newRefs = snapshot.orderedRefs + additions.map { it.mediaId.toString() }
        rebuildAfterPhotoEdit(newRecords, newRefs, snapshot, platform)
    }

    fun removePhoto(ref: String, platform: SocialPlatform) {
        val snapshot = _state.value
        // The draft always keeps at least one photo, so removing the last one is ignored.
        if (snapshot.orderedRefs.size <= 1) return
        // In memoir drafts the removed ref is recorded before the records are filtered.
        if (snapshot.draftGenre == ArticleDraftGenre.MEMOIR) {
            memoirExcludedRefs = memoirExcludedRefs + ref
        }
        val newRecords = snapshot.records.filterNot { it.mediaId.toString() == ref }
        val newRefs = snapshot.orderedRefs.filterNot { it == ref }
        rebuildAfterPhotoEdit(
            newRecords = newRecords,
            newRefs = newRefs,
            snapshot = snapshot,
            platform = platform,
            pinnedDraftPoolRefs = DraftPreviewPhotoDismissPolicy.pinnedRefsAfterRemoval(
                removedRef = ref,
                pinnedRefs = snapshot.draftPoolPinnedRefs
            )
        )
    }

    /** 预览中点掉照片：按 DraftPreviewPhotoDismissPolicy 决定移入草稿池、直接移除，或在仅剩一张时不做处理。 */
    fun demoteToDraftPool(ref: String, platform: SocialPlatform) {
        val snapshot = _state.value
        when (
            val action = DraftPreviewPhotoDismissPolicy.action(
                ref = ref,
                orderedRefs = snapshot.orderedRefs,
                channel = snapshot.previewChannel,
                foldedRefs = foldedRefsSet(),
                pinnedRefs = snapshot.draftPoolPinnedRefs
            )
        ) {
            is DraftPreviewPhotoDismissPolicy.Action.DemoteToDraftPool -> {
                // The undo point is pushed before the pool changes, so undo returns to the
                // pre-demotion order.
                pushPhotoPoolUndo()
                applyPhotoPoolSnapshot(
                    action.orderedRefs,
                    snapshot.collapsedGroups.map { (rep, members) ->
                        SimilarPhotoGrouper.Group(rep, members)
                    },
                    action.pinnedRefs,
                    platform
                )
            }
            DraftPreviewPhotoDismissPolicy.Action.RemoveFromDraft -> removePhoto(ref, platform)
            DraftPreviewPhotoDismissPolicy.Action.BlockedLastPhoto -> Unit
        }
    }

    private fun rebuildAfterPhotoEdit(
        newRecords: List<LocalAssetEntity>,
        newRefs: List<String>,
        snapshot: SocialDraftEntryUiState,
        platform: SocialPlatform,
        pinnedDraftPoolRefs: Set<String> = snapshot.draftPoolPinnedRefs
    ) {
        viewModelScope.launch {
            // previousRefs and previousContext come from the snapshot taken before the edit, so
            // the assembler compares against the pre-edit order.
            val assembled = draftContextAssembler.reorderAssembled(
                records = newRecords,
                refs = newRefs,
                previousRefs = snapshot.orderedRefs,
                previousContext = snapshot.captionContext,
                platform = platform,
                selection = personaSelection()
            )
            // Stores the order returned by the assembler rather than newRefs. copy() applies to
            // the latest state, so fields changed meanwhile are kept.
            _state.update { state ->
                state.copy(
                    records = newRecords,
                    orderedRefs = assembled.orderedRefs,
                    captionContext = assembled.context,
                    modificationDatesByRef = assembled.modificationDatesByRef,
                    draftPoolPinnedRefs = pinnedDraftPoolRefs
                )
            }
            // Runs after the state update and saves the same assembled order and pin set the UI
            // now holds.
            captionHistoryStore.updateDraftSessionState(
                draftId = currentDraftId,
                currentOrderedRefs = assembled.orderedRefs,
                encodedPinnedRefs = captionHistoryStore.encodeStringSet(pinnedDraftPoolRefs)
            )
        }
    }
}
