package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.DraftPhotoAddToPublishingPolicy
import com.sysatra.feature.socialpublish.domain.DraftPhotoReorderDropSpec
import com.sysatra.feature.socialpublish.domain.DraftPreviewPhotoDismissPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewPhotoPoolPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewPublishLine
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPickPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedUnfoldPolicy
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class SocialDraftEntryViewModel(
    private val database: SysaTraDatabase,
    private val memoirStore: MemoirGenerationStore,
    private val memoirTimelineStore: MemoryTimelineStore,
) : ViewModel() {

    private var memoirPhotoPlan: MemoirDraftPhotoPlan? = null
    private var memoirPickPlan: MemoirDraftPhotoPickPlan? = null
    private var memoirExcludedRefs: Set<String> = emptySet()

    private val _state = MutableStateFlow(SocialDraftEntryUiState())

    private companion object

    /**
     * Drag-and-drop handler. Dropping a photo on itself does nothing, and any policy that returns
     * null ends the move with the state unchanged.
     */
    fun moveOrderedRef(from: String, before: String, platform: SocialPlatform) {
        val snap = _state.value
        if (from == before) return
        val channel = snap.previewChannel
        val folded = foldedRefsSet()
        val pins = snap.draftPoolPinnedRefs
        var groups = snap.collapsedGroups.map { SimilarPhotoGrouper.Group(it.key, it.value) }
        val draggedRef = from
        val draggedFolded = folded.contains(draggedRef)
        // A folded photo is unfolded out of its group before it moves.
        if (draggedFolded) {
            groups = DraftCollapsedUnfoldPolicy.unfolding(groups, setOf(draggedRef))
        }
        // The add-photo tile is a drop target, not a ref. Dropping there moves the photo into
        // publishing with no anchor photo, so nothing further down applies.
        if (before == "_addPhotoTile") {
            val next = DraftPhotoAddToPublishingPolicy.movingIntoPublishing(
                draggedRef,
                null,
                snap.orderedRefs,
                channel,
                folded,
                pins,
            ) ?: return
            applyPhotoPoolSnapshot(next.orderedRefs, groups, next.pinnedDraftPoolRefs, platform)
            return
        }
        // Both refs must already be in the ordered list, or the drop is ignored.
        if (!snap.orderedRefs.contains(draggedRef) || !snap.orderedRefs.contains(before)) return
        val fromZone = DraftPreviewPhotoDismissPolicy.zone(draggedRef, snap.orderedRefs, channel, folded, pins)
        val beforeZone = DraftPreviewPhotoDismissPolicy.zone(before, snap.orderedRefs, channel, folded, pins)
        val (nextRefs, nextPins) = when {
            // A move inside one zone only reorders and keeps the pinned refs as they are.
            fromZone == beforeZone -> {
                val moved = DraftPhotoReorderDropSpec.reordered(snap.orderedRefs, draggedRef, before) ?: return
                moved to pins
            }
            fromZone == DraftPreviewPhotoDismissPolicy.Zone.DRAFT_POOL &&
                beforeZone == DraftPreviewPhotoDismissPolicy.Zone.PUBLISHING -> {
                val next = DraftPhotoAddToPublishingPolicy.movingIntoPublishing(
                    draggedRef,
                    before,
                    snap.orderedRefs,
                    channel,
                    folded,
                    pins,
                ) ?: return
                next.orderedRefs to next.pinnedDraftPoolRefs
            }
            else -> {
                val moved = DraftPhotoReorderDropSpec.reorderedBefore(snap.orderedRefs, draggedRef, before) ?: return
                val adjustedPins = DraftPreviewPhotoDismissPolicy.pinnedRefsAfterCrossZoneMove(
                    draggedRef,
                    fromZone,
                    pins,
                )
                moved to adjustedPins
            }
        }
        applyPhotoPoolSnapshot(nextRefs, groups, nextPins, platform)
    }

    /** 發布線剩餘可補位張數（已達上限時為 0）。 */
    fun remainingPhotoSlots(platform: SocialPlatform): Int {
        val snap = _state.value
        // Cap precedence is the memoir cap, then the channel's publish count, then the shared
        // maximum. With a cap of 9 and 11 refs the result is 0, not -2.
        val cap = snap.memoirPhotoCap
            ?: DraftPreviewPublishLine.publishCount(snap.previewChannel)
            ?: DraftPreviewPhotoPoolPolicy.sharedMaxImages
        return (cap - snap.orderedRefs.size).coerceAtLeast(0)
    }

    private suspend fun loadMemoirDraftContext(draftToken: String?) {
        val token = draftToken?.trim().orEmpty()
        // A null or blank token leaves the state untouched.
        if (token.isEmpty()) return
        val record = memoirStore.recordForDraftToken(token) ?: return
        // The third argument is the larger of the stored ref count and the refs on screen. With 6
        // stored and 8 shown, it gets 8.
        val pickPlan = MemoirDraftPhotoPickPlan.make(
            record.id,
            memoirStore.decodeYears(record),
            memoirStore.decodeRefs(record).size.coerceAtLeast(_state.value.orderedRefs.size),
            record.lengthPreset,
            record.photoCap,
        )
        val timeline = memoirTimelineStore.loadPersisted()
        // Hidden media ids are excluded from the memoir photo plan.
        val excluded = database.localAssetDao().getHiddenMediaIds().map { it.toString() }.toSet()
        val photoPlan = MemoirDraftPhotoPlan.make(
            timeline = timeline,
            years = pickPlan.scopeYears,
            cap = pickPlan.capacity,
            excludedRefs = excluded,
        )
        memoirPickPlan = pickPlan
        memoirPhotoPlan = photoPlan
        // indexOf gives -1 for a preset that is unknown or not numeric, so this falls back to the
        // first preset.
        val lengthIndex = MemoirGenerationSpec.LENGTH_PRESETS.indexOf(record.lengthPreset.toIntOrNull())
            .coerceAtLeast(0)
        _state.update { current ->
            current.copy(
                articleGenre = ArticleDraftGenre.MEMOIR,
                memoirPhotoCap = photoPlan?.capacity ?: pickPlan.capacity,
                memoirScopeChapterCount = photoPlan?.chapterCount,
                memoirLengthIndex = lengthIndex,
                memoirCanReplenish = photoPlan?.canReplenish(current.orderedRefs, memoirExcludedRefs) == true,
            )
        }
    }

    fun replenishMemoirPhotos(platform: SocialPlatform) {
        val photoPlan = memoirPhotoPlan ?: return
        val refs = photoPlan.replenish(_state.value.orderedRefs, memoirExcludedRefs)
        // Refs are replaced only when replenishing changed the list.
        if (refs != _state.value.orderedRefs) {
            replaceOrderedRefs(refs, platform)
        }
    }

    fun selectMemoirPhotoCap(cap: Int, platform: SocialPlatform) {
        val current = memoirPhotoPlan ?: return
        val pick = memoirPickPlan ?: return
        // This needs both plans loaded. Picking the current cap again does nothing.
        if (cap == current.capacity) return
        viewModelScope.launch {
            val timeline = memoirTimelineStore.loadPersisted()
            val hidden = withContext(Dispatchers.IO) {
                database.localAssetDao().getHiddenMediaIds().map { it.toString() }.toSet()
            }
            val plan = MemoirDraftPhotoPlan.make(
                timeline = timeline,
                years = pick.scopeYears,
                cap = cap,
                excludedRefs = hidden,
            ) ?: return@launch
            // This step needs the old plan, so it runs before memoirPhotoPlan is replaced.
            val refs = MemoirDraftPhotoPlan.refsAfterCapChange(
                _state.value.orderedRefs,
                memoirExcludedRefs,
                current,
                plan,
            )
            memoirPhotoPlan = plan
            memoirPickPlan = pick.copy(capacity = cap)
            val lengthIndex = MemoirGenerationSpec.softCoupledLengthIndex(
                cap,
                _state.value.memoirLengthIndex ?: 0,
            )
            memoirStore.updateEditingPreferences(
                pick.recordId,
                cap,
                MemoirGenerationSpec.LENGTH_PRESETS.getOrNull(lengthIndex)?.toString(),
            )
            _state.update { state ->
                state.copy(
                    memoirPhotoCap = cap,
                    memoirScopeChapterCount = plan.chapterCount,
                    memoirLengthIndex = lengthIndex,
                    memoirCanReplenish = plan.canReplenish(refs, memoirExcludedRefs),
                )
            }
            replaceOrderedRefs(refs, platform)
        }
    }
}
