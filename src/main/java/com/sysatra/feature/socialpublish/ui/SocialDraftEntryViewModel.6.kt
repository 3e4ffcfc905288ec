package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.ProductRecognitionBanner
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.service.CloudVisionUploadConsentStore
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.VisionUploadGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SocialDraftEntryViewModel(
    context: Context
) : ViewModel() {
    private val database = SysaTraDatabase.getInstance(context)
    private val visionConsentStore = CloudVisionUploadConsentStore(context)
    private val publishContextService = PublishContextService(context)
    private val draftContextAssembler = SocialDraftContextAssembler(database)
    private val visionUploadGate = VisionUploadGate()

    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()

    fun applyProductRecognitionBackfill(
        bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>,
        draftViewModel: SocialDraftViewModel
    ) {
        // An empty batch changes nothing: no banner is set and no reload runs.
        if (bindings.isEmpty()) return
        // Session marking is applied synchronously, before the coroutine starts, so the snapshot
        // taken below already contains this batch's product names.
        applySessionMarking(bindings)
        // IO thread：DB 读写 需在 coroutine 中执行
        viewModelScope.launch {
            // The backfill works on this one snapshot, and its result.selected later replaces the
            // selection wholesale.
            val snapshot = _state.value
            val result = withContext(Dispatchers.IO) {
                ProductRecognitionPrefill.buildBackfillResult(
                    records = snapshot.records,
                    orderedRefs = snapshot.orderedRefs,
                    selected = snapshot.selectedProductNames,
                    requestedBindings = bindings,
                    readBinding = { ref -> database.productBindingDao().getByRef(ref) },
                    saveProduct = { product -> database.productDao().upsert(product) },
                    saveBinding = { binding -> database.productBindingDao().upsert(binding) }
                )
            }
            // Any applied binding wins. AlreadyBound shows only when some photos were already
            // bound and none were skipped for capacity. Every other outcome, including all counts
            // at zero, shows Skipped.
            val banner = when {
                result.appliedCount > 0 -> ProductRecognitionBanner.Backfilled(
                    appliedCount = result.appliedCount,
                    productNamesText = result.appliedProductNames.joinToString("、")
                )
                result.skippedAlreadyBoundCount > 0 && result.skippedAtCapacityCount == 0 ->
                    ProductRecognitionBanner.AlreadyBound
                else -> ProductRecognitionBanner.Skipped
            }
            _state.update { current ->
                current.copy(
                    selectedProductNames = result.selected,
                    captionContext = current.captionContext.copy(selected = result.selected),
                    productRecognitionBanner = banner,
                    showProductRecognitionSheet = false
                )
            }
            // Runs after the state update so the rebuilt context sees the backfilled selection.
            reloadPersonaOptionsAndContext(draftViewModel)
        }
    }

    private fun applySessionMarking(bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>) {
        _state.update { current ->
            val marking = current.sessionProductByRef.toMutableMap()
            val selectedFromSession = current.selectedProductNames.toMutableSet()
            // 清除本批涉及 ref 的旧标记
            current.productRecognitionResults.map { it.ref }.forEach { marking.remove(it) }
            // 写入本批识别结果
            bindings.forEach { binding ->
                marking[binding.ref] = binding.productName
                // The selection only grows here, and the set drops duplicate product names.
                selectedFromSession.add(binding.productName)
            }
            val updatedCaptionContext = current.captionContext.copy(
                selected = selectedFromSession
            )
            current.copy(
                captionContext = updatedCaptionContext,
                selectedProductNames = selectedFromSession,
                sessionProductByRef = marking
            )
        }
    }

    fun reloadPersonaOptionsAndContext(draftViewModel: SocialDraftViewModel) {
        viewModelScope.launch {
            val personas = database.stylePersonaDao().getAll()
            _state.update { current ->
                val publishContext = publishContextService.loadForDraft(null)
                current.copy(
                    personaOptions = draftPersonaOptions(personas, publishContext)
                )
            }
            val current = _state.value
            // 空集短路：无照片时无数据可重建
            if (current.records.isEmpty() || current.orderedRefs.isEmpty()) {
                // The draft still gets the persona scene even when there is nothing to rebuild.
                syncDraftPersonaScene(draftViewModel)
                return@launch
            }
            val draft = draftContextAssembler.rebuildContext(
                records = current.records,
                orderedRefs = current.orderedRefs,
                platform = draftViewModel.uiState.value.platform,
                selection = SocialDraftContextAssembler.PersonaSelection(current.selectedPersonaId)
            )
            // The rebuilt context replaces the old one, but selected and heroProductName are
            // carried over from the state read before the rebuild.
            _state.update {
                it.copy(
                    captionContext = draft.context.copy(
                        selected = current.selectedProductNames,
                        heroProductName = current.heroProductName
                    ),
                    modificationDatesByRef = draft.modificationDatesByRef
                )
            }
            draftViewModel.syncPersonaWritingStyle(
                draft.context.captionArchetype,
                draft.context.detailLevel
            )
            syncDraftPersonaScene(draftViewModel)
        }
    }

    private fun syncDraftPersonaScene(draftViewModel: SocialDraftViewModel) {
        val snapshot = _state.value
        // If no option matches, the scene id is null and the label is empty.
        val selectedPersona = snapshot.personaOptions.firstOrNull { it.personaId == snapshot.selectedPersonaId }
        draftViewModel.setPersonaScene(
            sceneId = selectedPersona?.sourceTemplateId,
            personaLabel = selectedPersona?.label.orEmpty(),
            selfPresent = snapshot.captionContext.selfPresentInSelection
        )
    }

    fun needsVisionConsent(pendingVLRefs: Set<String>): Boolean {
        val current = _state.value
        // Uses the same compression value as visionPreviewRefs.
        return visionUploadGate.needsConsentPreview(
            pendingVLRefs = pendingVLRefs,
            orderedRefs = current.orderedRefs,
            modificationDatesByRef = current.modificationDatesByRef,
            imageCompression = "default",
            consentGranted = visionConsentStore.isGranted()
        )
    }

    fun grantVisionConsent() {
        visionConsentStore.grant()
    }

    fun visionPreviewRefs(pendingVLRefs: Set<String>): List<String> {
        val current = _state.value
        return visionUploadGate.representativeRefsForUpload(
            pendingVLRefs = pendingVLRefs,
            orderedRefs = current.orderedRefs,
            modificationDatesByRef = current.modificationDatesByRef,
            imageCompression = "default"
        )
    }
}
