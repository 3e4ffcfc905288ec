package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverRecordWriter
import com.sysatra.feature.socialpublish.delivery.SocialPlatformDeliverRouter
import com.sysatra.feature.socialpublish.domain.SocialDraftLifecycleAction
import com.sysatra.feature.socialpublish.domain.SocialDraftLifecyclePolicy
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the class SocialDraftEntryViewModel. This part covers reassembling
// the draft from its records, delivering captions and recording the outcome, clearing the
// delivery state, and the steps that follow a successful delivery.
// Members used here that are declared elsewhere in the class:
//   fun personaSelection(): SocialDraftContextAssembler.PersonaSelection
//   private suspend fun startNewCaptionSessionAfterDeliver(orderedRefs: List<String>)
class SocialDraftEntryViewModel(
    private val draftContextAssembler: SocialDraftContextAssembler,
    private val deliverRouter: SocialPlatformDeliverRouter,
    private val deliverRecordWriter: SocialDeliverRecordWriter,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
    private val captionHistoryStore: CaptionGenerationHistoryStore,
) : ViewModel() {
    private val _state = MutableStateFlow(SocialDraftEntryUiState())

    private var currentDraftId: String? = null
    private var currentBatchId: String? = null

    fun syncBillingContext(draftViewModel: SocialDraftViewModel) {
        val s = _state.value
        draftViewModel.configureBillingContext(
            s.orderedRefs,
            s.modificationDatesByRef,
            "default",
        )
    }

    fun reassemble(
        platform: SocialPlatform,
        draftViewModel: SocialDraftViewModel,
    ) {
        val s = _state.value
        // With no records there is nothing to assemble, so the state and the billing context are
        // left unchanged.
        if (s.records.isEmpty()) return
        viewModelScope.launch {
            // Assembly uses the records captured before the launch, so records changed while it
            // runs are not included.
            val refreshed = draftContextAssembler.assemble(
                records = s.records,
                platform = platform,
                publishTimeIncluded = true,
                personaSelection = personaSelection(),
            )
            _state.update { it.copy(
                orderedRefs = refreshed.orderedRefs,
                captionContext = refreshed.context,
                modificationDatesByRef = refreshed.modificationDatesByRef,
            ) }
            // This must run after the state update above because it reads orderedRefs and
            // modificationDatesByRef back from _state.
            syncBillingContext(draftViewModel)
            draftViewModel.syncPersonaWritingStyle(
                captionArchetype = refreshed.context.captionArchetype,
                detailLevel = refreshed.context.detailLevel,
            )
        }
    }

    fun deliver(
        platform: SocialPlatform,
        caption: SocialDeliverCaption,
        sharingContext: android.content.Context,
    ) {
        viewModelScope.launch {
            // Clears any earlier error so it is not shown during a retry.
            _state.update { it.copy(isDelivering = true, deliverError = null) }
            // Any exception thrown by the router is stored as deliverError instead of escaping the
            // coroutine.
            val result = runCatching {
                deliverRouter.deliver(
                    platform = platform,
                    selectedRefs = _state.value.orderedRefs,
                    caption = caption,
                    sharingContext = sharingContext,
                )
            }
            result
                .onSuccess { outcome ->
                    val deliverySucceeded = outcome.deliveredAssetLocalIds.isNotEmpty()
                    if (deliverySucceeded) {
                        // Records are written only when at least one asset was actually delivered.
                        val selectedRefs = _state.value.orderedRefs
                        val captionBody = caption.body
                        val selectedPersonaId = _state.value.selectedPersonaId
                        deliverRecordWriter.writePerAssetRecords(
                            platform = platform,
                            selectedRefs = selectedRefs,
                            captionBody = captionBody,
                            draftId = currentDraftId,
                            batchId = currentBatchId,
                            selectedPersonaId = selectedPersonaId,
                        )
                        captionHistoryStore.markDelivered(
                            draftId = currentDraftId,
                            destination = platform,
                            captionBody = captionBody,
                            selectedRefs = _state.value.orderedRefs,
                            batchId = currentBatchId,
                            selectedPersonaId = _state.value.selectedPersonaId,
                        )
                        // This runs before isDelivering is reset. A new session starts in its own
                        // coroutine, so it may finish after the final state update below.
                        applyDeliverSuccessAftermath()
                    }
                    _state.update {
                        it.copy(
                            isDelivering = false,
                            hasDeliveredAssets = deliverySucceeded,
                            deliverOutcome = outcome,
                            isChecklistVisible = true,
                            deliverError = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(isDelivering = false, hasDeliveredAssets = false, deliverError = throwable)
                    }
                }
        }
    }

    fun clearDeliverError() {
        _state.update { it.copy(deliverError = null) }
    }

    /** Resets the in-flight delivery flag. */
    fun cancelDeliver() {
        // Only the flag is reset; the coroutine started by deliver keeps running and still writes
        // its outcome or error when it finishes.
        _state.update { it.copy(isDelivering = false) }
    }

    fun dismissChecklist() {
        _state.update { it.copy(isChecklistVisible = false) }
    }

    // After a successful delivery, either start a fresh caption session or release the
    // current-draft pointer, as the lifecycle policy decides.
    private fun applyDeliverSuccessAftermath() {
        // Returning here means the current-draft pointer is never cleared when a new session
        // starts.
        if (SocialDraftLifecyclePolicy.shouldStartNewSessionAfterDeliverSuccess()) {
            viewModelScope.launch {
                startNewCaptionSessionAfterDeliver(_state.value.orderedRefs)
            }
            return
        }
        // The policy compares this view model's draft id with the one held by the shared store
        // before the pointer is released.
        if (SocialDraftLifecyclePolicy.shouldClearCurrentPointer(
                SocialDraftLifecycleAction.DELIVER_SUCCESS,
                currentDraftId,
                currentSocialDraftStore.currentDraftId.value,
            )
        ) {
            currentSocialDraftStore.clearCurrent()
        }
    }

    private companion object
}
