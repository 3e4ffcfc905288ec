package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPickPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationPhotoItem
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.SocialPublishCandidateAdapter
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SocialDraftEntryViewModel(context: Context) : ViewModel() {
    private val application = context.applicationContext
    private val database = SysaTraDatabase.get(application)
    private val draftContextAssembler = SocialDraftContextAssembler(application)
    private val memoirStore = MemoirGenerationStore.get(application)
    private val memoirTimelineStore = MemoryTimelineStore.get(application)
    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()
    private var memoirPhotoPlan: MemoirDraftPhotoPlan? = null
    private var memoirPickPlan: MemoirDraftPhotoPickPlan? = null

    // Refs the user removed through the memoir photo picker; replenishing skips them.
    private var memoirExcludedRefs: Set<String> = emptySet()

    fun selectMemoirLengthIndex(index: Int) {
        val plan = memoirPickPlan ?: return
        val presets = MemoirGenerationSpec.LENGTH_PRESETS
        // An out-of-range index is ignored, as is any call made before a pick plan exists.
        if (index !in presets.indices) return
        val chosen = presets[index]
        viewModelScope.launch {
            memoirStore.updateEditingPreferences(plan.recordId, lengthHint = chosen.toString())
            // The index changes in state only after the length hint is saved.
            _state.update { it.copy(memoirLengthIndex = index) }
        }
    }

    fun openMemoirPhotoPicker() {
        val plan = memoirPickPlan ?: return
        viewModelScope.launch {
            val timeline = memoirTimelineStore.loadPersisted()
            val scopeYears = plan.scopeYears
            // Current refs first, then photos of timeline events in the plan's years (all years if none).
            val ordered = buildSet {
                addAll(_state.value.orderedRefs)
                for (event in timeline?.events.orEmpty()) {
                    // The year is read in the device's default time zone, so an event near
                    // midnight on New Year's Eve can fall into a neighbouring year.
                    val year = Calendar.getInstance().apply { timeInMillis = event.startDateMillis }
                        .get(Calendar.YEAR)
                    if (scopeYears.isNotEmpty() && year !in scopeYears) continue
                    addAll(event.photoRefs)
                }
            }.toList()
            val projections = memoirTimelineStore.thumbs(ordered)
            val items = ordered.map { ref ->
                val projection = projections[ref]
                MemoirGenerationPhotoItem(
                    ref,
                    projection,
                    projection?.dateTakenMillis ?: 0L
                )
            }.sortedBy { it.modifiedMillis }
            _state.update {
                it.copy(
                    memoirPhotoPickerVisible = true,
                    memoirPhotoPickerItems = items
                )
            }
        }
    }

    fun dismissMemoirPhotoPicker() {
        _state.update {
            it.copy(
                memoirPhotoPickerVisible = false
            )
        }
    }

    fun applyMemoirPhotoPicker(confirmed: List<String>, platform: SocialPlatform) {
        val plan = memoirPickPlan ?: return
        val result = plan.apply(_state.value.orderedRefs, confirmed)
        // Removed refs accumulate across picker sessions, but any ref the user picks again is
        // taken back out, so replenishing can offer it later.
        memoirExcludedRefs = (memoirExcludedRefs + result.removedRefs.toSet()) -
            result.orderedRefs.toSet()
        // The picker closes at once; the reordered refs arrive later from the launched coroutine.
        _state.update { it.copy(memoirPhotoPickerVisible = false) }
        replaceOrderedRefs(result.orderedRefs, platform)
    }

    private fun replaceOrderedRefs(refs: List<String>, platform: SocialPlatform) {
        viewModelScope.launch {
            val current = _state.value
            val assetsByRef = withContext(Dispatchers.IO) {
                // Matching compares mediaId as a string, since refs are stored as strings.
                database.localAssetDao().getAll()
                    .filter { it.mediaId.toString() in refs }
                    .associateBy { it.mediaId.toString() }
            }
            // Refs with no matching local asset are dropped from the assets here but still passed
            // on in orderedRefs.
            val orderedAssets = refs.mapNotNull { assetsByRef[it] }
            val modified = draftContextAssembler.reorderAssembled(
                sourceAssets = orderedAssets,
                orderedRefs = refs,
                userPreviousContext = current.orderedRefs,
                assembled = current.captionContext,
                platform = platform,
                personaSelection = personaSelection()
            )
            val plan = memoirPhotoPlan
            _state.update {
                it.copy(
                    sourceAssets = orderedAssets,
                    orderedRefs = modified.orderedRefs,
                    captionContext = modified.context,
                    modificationDatesByRef = modified.modificationDatesByRef,
                    memoirCanReplenishPhotos = plan != null &&
                        plan.canReplenish(modified.orderedRefs, memoirExcludedRefs)
                )
            }
        }
    }

    suspend fun addPhotoCandidates(): List<LocalAssetEntity> {
        return withContext(Dispatchers.IO) {
            val existingRefs = _state.value.orderedRefs.toSet()
            SocialPublishCandidateAdapter.browsableRecords(database.localAssetDao().getAll())
                .filterNot { it.mediaId.toString() in existingRefs }
        }
    }

}
