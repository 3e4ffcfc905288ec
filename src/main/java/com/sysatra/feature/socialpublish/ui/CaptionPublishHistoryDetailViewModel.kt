/*
 * Loads one caption publish session for a detail screen. load fetches the session and its batches,
 * then parses the session's ordered photo refs and checks each ref against the local asset table.
 * It then builds image URIs for the refs that still resolve and asks the resume builder whether
 * editing can continue. All results are written in one state copy, so observers see them together.
 * decodePack passes a batch entity straight to the history store.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.CaptionGenerationBatchEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumeBuilder
import com.sysatra.feature.socialpublish.service.PersistedCaptionV2Pack
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class CaptionPublishHistoryDetailViewModel @Inject constructor(
    private val historyStore: CaptionGenerationHistoryStore,
    private val database: SysaTraDatabase,
    private val resumeBuilder: CaptionPublishHistoryResumeBuilder,
) : ViewModel() {

    private val _state = MutableStateFlow(CaptionPublishHistoryDetailUiState())
    val state: StateFlow<CaptionPublishHistoryDetailUiState> = _state.asStateFlow()

    fun load(sessionId: String) {
        viewModelScope.launch {
            val session = historyStore.fetchSession(sessionId)
            val batches = historyStore.loadBatches(sessionId)
            // When no session is found, the ref list is empty, so the snapshot, URI map and resume
            // check all run over no refs.
            val orderedRefs = session?.let { historyStore.parseOrderedRefs(it.orderedRefsRaw) }.orEmpty()
            val photoSnapshot = resolvePhotoSnapshot(orderedRefs)
            // Only refs that resolved to an asset are passed in, so missing photos never get a URI
            // entry.
            val imageUris = loadImageUris(photoSnapshot.availableRefs)
            val resumeAvailability = resumeBuilder.availability(orderedRefs)
            // The copy keeps any state fields not listed here.
            _state.update {
                it.copy(
                    session = session,
                    batches = batches,
                    photoSnapshot = photoSnapshot,
                    imageUriByRef = imageUris,
                    continueEditAvailability = resumeAvailability,
                )
            }
        }
    }

    private suspend fun resolvePhotoSnapshot(orderedRefs: List<String>): CaptionPublishHistoryPhotoSnapshot =
        withContext(Dispatchers.IO) {
            val available = mutableListOf<String>()
            var unavailable = 0
            // A ref counts as available only if it parses as a Long and an asset with that id
            // exists. For example, refs ["12","abc","40"] with only asset 12 stored give
            // availableRefs ["12"] and missingCount 2.
            orderedRefs.forEach { ref ->
                val assetId = ref.toLongOrNull()
                val asset = assetId?.let { database.localAssetDao().getById(it) }
                if (asset != null) available.add(ref) else unavailable++
            }
            CaptionPublishHistoryPhotoSnapshot(
                orderedRefs = orderedRefs,
                availableRefs = available,
                missingCount = unavailable,
            )
        }

    /**
     * Each asset is looked up again, and refs whose asset is gone or whose URI string fails to
     * parse are dropped. The map can therefore hold fewer entries than availableRefs.
     */
    private suspend fun loadImageUris(refs: List<String>): Map<String, Uri> = withContext(Dispatchers.IO) {
        refs.mapNotNull { ref ->
            val assetId = ref.toLongOrNull() ?: return@mapNotNull null
            val asset = database.localAssetDao().getById(assetId) ?: return@mapNotNull null
            val uri = runCatching { Uri.parse(asset.uri) }.getOrNull() ?: return@mapNotNull null
            ref to uri
        }.toMap()
    }

    fun decodePack(entity: CaptionGenerationBatchEntity): PersistedCaptionV2Pack? =
        historyStore.decodePack(entity)
}
