package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SocialDraftEntryViewModel(
    internal val captionHistoryStore: CaptionGenerationHistoryStore,
    private val localBindingStore: LongformDraftLocalBindingStore,
    private val editorPrefsStore: LongformDraftEditorPrefsStore,
    private val articleDraftClient: ArticleDraftClient,
    private val longformOrchestrator: LongformArticleOrchestrator,
    private val variantCacheStore: LongformVariantCacheStore,
    private val lifecycleBus: LongformDraftLifecycleBus,
) : ViewModel() {
    internal val _state = MutableStateFlow(SocialDraftEntryUiState())
    internal var currentDraftId: String? = null

    fun persistLongformLocalBinding(
        draftToken: String?,
        articleStyle: LongformArticleStyle,
        topic: String,
        targetTextLength: Int,
        supplementaryValues: List<KeyFactValue>,
    ) {
        // A null, empty or whitespace-only token saves nothing at all.
        val token = draftToken?.trim().orEmpty()
        if (token.isEmpty()) return
        // Read once so the saved refs and the pHash list below share the same order and length.
        val orderedRefs = _state.value.orderedRefs
        localBindingStore.save(token, orderedRefs)
        // Keyed by the media id as a string, the same form the ordered refs are looked up with.
        val refsByKey = _state.value.records.associateBy { it.mediaId.toString() }
        // One pHash per ordered ref; refs without a matching record get an empty string.
        localBindingStore.savePhashes(
            token,
            orderedRefs.map { refsByKey[it]?.pHash.orEmpty() },
        )
        localBindingStore.saveCaptionSessionId(token, currentDraftId)
        editorPrefsStore.save(token, articleStyle, topic, targetTextLength, supplementaryValues)
    }

    fun applyLongformCachedVariant(
        variant: LongformGenerateVariant,
        draftViewModel: SocialDraftViewModel,
    ) {
        val snapshot = draftViewModel.uiState.value.longformPreviewSnapshot ?: return
        val token =
            snapshot.draftToken
                ?.trim()
                .orEmpty()
        if (token.isEmpty()) return
        viewModelScope.launch {
            try {
                // Set before the fetch so the client holds a refresher for this call and any later
                // ones.
                articleDraftClient.setTokenRefresher { refreshArticleDraftToken() }
                val detail = articleDraftClient.fetchDraftPublic(token)
                // The variant is applied at the fetched draft's own target length.
                val updated = longformOrchestrator.applyVariant(detail, variant, detail.targetTextLength)
                // Variants come from the cache entry for the updated token when one exists;
                // otherwise the list already held by the draft view model is used, so the new
                // selection is always stored alongside a variant list.
                val cachedVariants =
                    variantCacheStore.load(updated.token)?.generateVariants
                        ?: draftViewModel.uiState.value.longformCachedVariants
                variantCacheStore.updateSelection(updated, cachedVariants, variant.id)
                // The snapshot is rebuilt from the applied result, so it carries updated.token
                // rather than the token that was fetched.
                draftViewModel.setLongformPreviewSnapshot(
                    LongformDraftPreviewSnapshot(
                        updated.title,
                        updated.blocks,
                        updated.imagePool,
                        updated.targetPreset,
                        updated.token,
                        updated.placeName,
                    ),
                )
                _state.update {
                    it.copy(
                        notice = LongformArticleCopy.variantAppliedNotice(variant.label),
                        errorRes = null,
                        errorMessage = null,
                    )
                }
                // Listeners are notified only on success; both failure paths below leave the bus
                // untouched.
                lifecycleBus.notifyChanged()
            } catch (error: ArticleDraftError) {
                _state.update {
                    it.copy(notice = error.notice(), errorRes = null, errorMessage = null)
                }
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        notice = null,
                        errorRes = LongformArticleCopy.errorTransportRes(),
                        errorMessage = null,
                    )
                }
            }
        }
    }

    fun sessionId(): String? = currentDraftId

    suspend fun restoreCaptionHistoryBatches(
        draftViewModel: SocialDraftViewModel,
    ) {
        // currentDraftId may still be null here and is passed through unchanged.
        val batches =
            captionHistoryStore.restoreV2Batches(
                currentDraftId,
            )
        draftViewModel.restorePersistedBatches(batches)
    }

    internal fun personaSelection(): SocialDraftContextAssembler.PersonaSelection =
        SocialDraftContextAssembler.PersonaSelection(_state.value.selectedPersonaId)
}
