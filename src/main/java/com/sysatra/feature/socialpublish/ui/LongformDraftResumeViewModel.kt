/*
 * Reopens a saved longform article draft, either local or from the network, and drives the actions
 * on it: reload, regeneration from the draft's photos, applying cached text variants, forking to
 * another preset, marking published and exporting markdown. All screen state lives in one
 * StateFlow of LongformDraftResumeUiState, changed only through copy-based updates. bind must run
 * first, because it resets that state and starts loadDraft. The resume context, passed to bind or
 * rebuilt during loading, decides whether regeneration and server billing previews are possible.
 * Long-running actions set a busy flag, clear it in a finally block, and notify the lifecycle bus
 * after a successful change.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftLifecycle
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.ForkArticleDraftRequest
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleRunInput
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec
import com.sysatra.feature.socialpublish.domain.LongformLocalDraftID
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.LocalArticleDraftClient
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformArticlePasteFormatter
import com.sysatra.feature.socialpublish.service.LongformComposeUrl
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore
import com.sysatra.feature.socialpublish.service.LongformDraftCopyPublishPolicy
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformDraftResumeContext
import com.sysatra.feature.socialpublish.service.LongformHistoryResumeBuilder
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore
import com.sysatra.feature.socialpublish.service.PhotoVisionDigestCacheStore
import com.sysatra.feature.socialpublish.service.SocialPublishCandidateAdapter
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt-injected view model for one draft at a time; the draft is identified by the token held in
 * state.item.
 */
@HiltViewModel
class LongformDraftResumeViewModel @Inject constructor(
    private val client: ArticleDraftClient,
    private val localDraftClient: LocalArticleDraftClient,
    private val orchestrator: LongformArticleOrchestrator,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository,
    private val variantCacheStore: LongformVariantCacheStore,
    private val creditChargedStore: LongformCreditChargedStore,
    private val resumeBuilder: LongformHistoryResumeBuilder,
    private val localBindingStore: LongformDraftLocalBindingStore,
    private val lifecycleBus: LongformDraftLifecycleBus,
) : ViewModel() {
    /**
     * Single source of truth for the screen; every action writes here with update/copy so that
     * concurrent coroutines do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(LongformDraftResumeUiState())
    val state: StateFlow<LongformDraftResumeUiState> = _state.asStateFlow()
    private companion object {
        // Log tag shared by the load paths in fetchDraftForResume.
        private const val TAG = "longform.resume"
    }

    /**
     * Photo and generation settings needed to regenerate; null means regeneration reports the
     * no-photos notice and credits fall back to a text-length estimate.
     */
    private var resumeContext: LongformDraftResumeContext? = null

    init {
        // Installs a refresher on the draft client that restores the repository session and
        // returns the new access token, or an empty string when none is stored.
        client.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken().orEmpty()
        }
    }

    /**
     * Resets all state for draftToken, keeping cached charge info from creditChargedStore, and
     * then loads the draft; without a list item, a placeholder with empty strings and revision 0
     * is shown until loading fills it.
     */
    fun bind(
        draftToken: String,
        listItem: ArticleDraftListItem? = null,
        context: LongformDraftResumeContext? = null,
    ) {
        val current = _state.value
        // Rebinding the same token is ignored once it has finished loading; the same token still
        // loading, or a different token, falls through and triggers a fresh load.
        if (current.item?.token == draftToken && !current.isLoadingDraft) return

        // Set before loadDraft runs so that its rebuild step is skipped when the caller already
        // supplied a context.
        resumeContext = context
        _state.value = LongformDraftResumeUiState(
            item = listItem ?: ArticleDraftListItem(
                token = draftToken,
                title = "",
                revision = 0uL,
                imageCount = 0,
                composeURL = "",
                expiresAtISO = "",
                updatedAtISO = "",
            ),
            regenerateOnFork = false,
            hasResumeContext = context != null,
            isPaid = creditChargedStore.isCharged(draftToken),
            paidCredits = creditChargedStore.credits(draftToken),
            initialCreditsRemaining = context?.initialCreditsRemaining ?: 0,
        )
        loadDraft()
    }

    /**
     * Binds with no list item and no context, so loadDraft has to rebuild the context from
     * history.
     */
    fun bindToken(draftToken: String) {
        bind(draftToken = draftToken)
    }

    /**
     * Stored only in state; runFork reads it when it builds the fork request.
     */
    fun setForkPreset(value: String) {
        _state.update { it.copy(forkPreset = value) }
    }

    /**
     * Read by runFork as the regenerateText flag of the fork request; bind resets it to false.
     */
    fun setRegenerateOnFork(value: Boolean) {
        _state.update { it.copy(regenerateOnFork = value) }
    }

    fun dismissForkVariantPicker() {
        _state.update { it.copy(showForkVariantPicker = false) }
    }

    fun dismissVariantPicker() {
        _state.update { it.copy(showVariantPicker = false) }
    }

    fun showVariantPicker() {
        _state.update { it.copy(showVariantPicker = true) }
    }

    fun dismissCreditSpendConfirm() {
        _state.update { it.copy(showCreditSpendConfirm = false) }
    }

    fun dismissPaywall() {
        _state.update { it.copy(showCaptionPaywall = false) }
    }

    /**
     * Positive estimated credits ask for confirmation first; null or zero runs at once, for
     * example regenerateCredits = 3 shows the dialog while null regenerates immediately.
     */
    fun requestRegenerate() {
        val credits = _state.value.regenerateCredits ?: 0
        if (credits > 0) {
            _state.update { it.copy(showCreditSpendConfirm = true) }
        } else {
            runRegenerate()
        }
    }

    /**
     * Hides the dialog before starting, so the confirm path and the free path both end in
     * runRegenerate.
     */
    fun confirmRegenerate() {
        _state.update { it.copy(showCreditSpendConfirm = false) }
        runRegenerate()
    }

    /**
     * Fetches the draft, rebuilds the resume context if needed, loads cached variants and
     * estimates the regeneration cost, then merges everything into state in one update.
     */
    fun loadDraft() {
        // Nothing to load until bind has placed an item in state.
        val token = _state.value.item?.token ?: return
        viewModelScope.launch {
            _state.update { it.copy(isLoadingDraft = true, loadError = null) }
            try {
                val draft = fetchDraftForResume(token)
                // A failing or null history payload is swallowed, which leaves resumeContext null
                // and regeneration unavailable.
                if (resumeContext == null) {
                    runCatching { resumeBuilder.buildPayload(token) }
                        .getOrNull()
                        ?.let { resumeContext = LongformDraftResumeContext(it) }
                }
                val cachedVariants = variantCacheStore.load(token)?.generateVariants.orEmpty()
                // Runs after the context step so that the estimate can use the rebuilt context.
                val regenerateCredits = refreshRegenerateCredits(draft)
                _state.update { state ->
                    state.copy(
                        loadedDraft = draft,
                        cachedVariants = cachedVariants,
                        isLoadingDraft = false,
                        regenerateCredits = regenerateCredits,
                        hasResumeContext = resumeContext != null,
                        isPaid = creditChargedStore.isCharged(token),
                        paidCredits = creditChargedStore.credits(token),
                        item = state.item?.copy(
                            title = draft.title.ifEmpty { state.item.title },
                            imageCount = draft.imagePool.size.takeIf { it > 0 } ?: state.item.imageCount,
                            composeURL = draft.composeURL.ifEmpty { state.item.composeURL },
                            expiresAtISO = draft.expiresAtISO.ifEmpty { state.item.expiresAtISO },
                            lifecycle = draft.lifecycle ?: state.item.lifecycle,
                            revision = draft.revision,
                        ),
                    )
                }
            } catch (error: ArticleDraftError) {
                // Typed draft errors carry their own notice; any other exception is shown as a
                // transport error.
                _state.update { it.copy(isLoadingDraft = false, loadError = error.notice()) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(isLoadingDraft = false, loadError = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                }
            }
        }
    }

    private suspend fun fetchDraftForResume(token: String): ArticleDraftResponse {
        // Local draft IDs are served by the local client and never reach the network client.
        return if (LongformLocalDraftID.isLocal(token)) {
            // Only a prefix of the token is logged.
            Log.i(TAG, "loadDraft local token=${token.take(20)}…")
            localDraftClient.fetchDraftPublic(token)
        } else {
            Log.i(TAG, "loadDraft network token=${token.take(12)}…")
            client.fetchDraftPublic(token)
        }
    }

    /** Server billing preview when available, otherwise the local text-credit estimate; null when no photo is resolvable. */
    private suspend fun refreshRegenerateCredits(draft: ArticleDraftResponse): Int? {
        // Fallback order: no context uses the draft's text length; a context without resolvable
        // photos gives null; a missing auth token or a local draft uses the context's text length;
        // otherwise the server preview is asked.
        val context = resumeContext
            ?: return LongformJobBillingSpec.regenerateTextCredits(draft.targetTextLength)
        if (resumeBuilder.resolvableRefs(context.orderedRefs).isEmpty()) return null
        val authToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
            ?: return LongformJobBillingSpec.regenerateTextCredits(context.targetTextLength)
        if (LongformLocalDraftID.isLocal(draft.token)) {
            return LongformJobBillingSpec.regenerateTextCredits(context.targetTextLength)
        }
        // A failed preview call becomes null here and then falls through to the local estimate
        // below.
        val billing = runCatching {
            client.billingPreview(
                draftToken = draft.token,
                authToken = authToken,
                targetTextLength = context.targetTextLength,
            )
        }.getOrNull()
        // Prefers a positive regenerateCredits, then a positive totalCredits; for example
        // regenerateCredits = 0 and totalCredits = 5 yields 5, and both at zero yields the
        // text-credit estimate.
        return billing?.regenerateCredits?.takeIf { it > 0 }
            ?: billing?.totalCredits?.takeIf { it > 0 }
            ?: LongformJobBillingSpec.regenerateTextCredits(context.targetTextLength)
    }

    /**
     * Regenerates the draft text from the context's photos that can still be resolved, caches the
     * new variants, records the credits charged and opens the variant picker.
     */
    fun runRegenerate() {
        // Rejects a second run while one is in progress.
        if (_state.value.isRegenerating) return
        val currentDraft = _state.value.item ?: return
        viewModelScope.launch {
            val authToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
            if (authToken == null) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.errorUnauthorizedRes()))
                }
                return@launch
            }
            val context = resumeContext
            if (context == null) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.resumeRegenerateNoPhotosRes()))
                }
                return@launch
            }
            val refs = resumeBuilder.resolvableRefs(context.orderedRefs)
            // Keeps only records whose media ID, as a string, is among the resolvable refs.
            val records = context.records.filter { it.mediaId.toString() in refs }
            if (refs.isEmpty() || records.isEmpty()) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.resumeRegenerateNoPhotosRes()))
                }
                return@launch
            }
            _state.update {
                it.copy(
                    isRegenerating = true,
                    message = null,
                    progressNotice = LongformNotice.Res(LongformArticleCopy.progressGeneratingRes()),
                )
            }
            // The photo binding is saved before generation starts, so it stays stored even if
            // generation fails.
            localBindingStore.save(currentDraft.token, refs)
            try {
                val extractedItems = SocialPublishCandidateAdapter.extractedItems(records)
                // Maps each media ID to its file modification time in epoch seconds, for use in
                // the run input.
                val capturedAtByMediaId = records.associate {
                    it.mediaId.toString() to PhotoVisionDigestCacheStore.modificationEpochSeconds(it)
                }
                val runInput = LongformArticleRunInput(extractedItems, capturedAtByMediaId)
                // The article style turns the context topic into the topic passed to generation.
                val articleTopic = context.articleStyle.generationTopic(context.topic)
                val generated = orchestrator.regenerate(
                    draftToken = currentDraft.token,
                    input = runInput,
                    topic = articleTopic,
                    targetTextLength = context.targetTextLength,
                    targetPreset = context.targetPreset,
                    authToken = authToken,
                    cacheBucket = "default",
                    onProgress = { progress -> _state.updateNoticeFromProgress(progress) },
                )
                // The new variants are appended to the cached ones, and the merged list is what
                // the picker shows.
                val merged = variantCacheStore.appendVariants(generated.draft, generated.variants)
                lifecycleBus.notifyChanged()
                // Credits reported by the server for this run; when they are zero, the previous
                // stored amount plus the text estimate is recorded instead, for example 4 + 2 = 6.
                val charged = generated.draft.imageCreditsCharged + generated.draft.textCreditsCharged
                if (charged > 0) {
                    creditChargedStore.mark(currentDraft.token, charged)
                } else {
                    val previous = creditChargedStore.credits(currentDraft.token)
                    creditChargedStore.mark(
                        currentDraft.token,
                        previous + LongformJobBillingSpec.regenerateTextCredits(generated.draft.targetTextLength),
                    )
                }
                // Estimated again from the new draft so the next request shows a current price.
                val regenerateCredits = refreshRegenerateCredits(generated.draft)
                _state.update {
                    it.copy(
                        loadedDraft = generated.draft,
                        message = LongformNotice.Res(LongformArticleCopy.resumeRegenerateSuccessRes()),
                        cachedVariants = merged,
                        showVariantPicker = true,
                        regenerateCredits = regenerateCredits,
                        isPaid = true,
                        paidCredits = creditChargedStore.credits(currentDraft.token),
                    )
                }
            } catch (error: ArticleDraftError) {
                _state.update {
                    it.copy(
                        message = error.notice(),
                        showCaptionPaywall = error is ArticleDraftError.InsufficientCredits,
                    )
                }
            } catch (_: Exception) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.generateFailedRetryRes()))
                }
            } finally {
                // Runs on success, failure and cancellation, so the regenerate button is always
                // released.
                _state.update { it.copy(isRegenerating = false, progressNotice = null) }
            }
        }
    }

    /**
     * Applies one cached variant to the loaded draft through the orchestrator, records it as the
     * selected variant in the cache and reports the new draft to the caller.
     */
    fun applyCachedVariant(variant: LongformGenerateVariant, onDraftChanged: (ArticleDraftResponse) -> Unit) {
        val draft = _state.value.loadedDraft ?: return
        // Ignores taps while a previous apply is still running.
        if (_state.value.isApplyingVariant) return
        viewModelScope.launch {
            _state.update { it.copy(isApplyingVariant = true, showVariantPicker = false) }
            try {
                val updated = orchestrator.applyVariant(draft, variant, draft.targetTextLength)
                // Passes the current cached list along with the chosen ID, so the stored selection
                // follows the draft.
                variantCacheStore.updateSelection(updated, _state.value.cachedVariants, variant.id)
                _state.update {
                    it.copy(
                        loadedDraft = updated,
                        message = LongformArticleCopy.variantAppliedNotice(variant.label),
                        copiedMarkdown = false,
                    )
                }
                // Invoked only after a successful apply and after state already holds the updated
                // draft.
                onDraftChanged(updated)
                lifecycleBus.notifyChanged()
            } catch (error: ArticleDraftError) {
                _state.update { it.copy(message = error.notice()) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                }
            } finally {
                _state.update { it.copy(isApplyingVariant = false) }
            }
        }
    }

    /**
     * Asks the server to mark the bound draft as published, guarded against double submission.
     */
    fun markPublished() {
        val item = _state.value.item ?: return
        if (_state.value.isMarkingPublished) return
        viewModelScope.launch {
            _state.update { it.copy(isMarkingPublished = true, message = null) }
            try {
                val updated = client.markPublished(item.token)
                applyMarkedPublishedDraft(updated)
            } catch (error: ArticleDraftError) {
                _state.update { it.copy(message = error.notice()) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                }
            } finally {
                _state.update { it.copy(isMarkingPublished = false) }
            }
        }
    }

    /**
     * The server lifecycle is used when present, otherwise the PUBLISHED raw value; this method is
     * public so that the copy-then-publish path can share the same state change.
     */
    fun applyMarkedPublishedDraft(draft: ArticleDraftResponse) {
        _state.update { current ->
            current.copy(
                item = current.item?.copy(
                    lifecycle = draft.lifecycle ?: ArticleDraftLifecycle.PUBLISHED.rawValue,
                ),
                loadedDraft = draft,
                message = LongformNotice.Res(LongformArticleCopy.markPublishedDoneRes()),
                markedPublished = true,
            )
        }
        lifecycleBus.notifyChanged()
    }

    /**
     * Delegates to the copy-publish policy and updates state only when it returns a draft; the
     * notice is returned for the caller to show.
     */
    suspend fun markPublishedAfterCopy(draft: ArticleDraftResponse): LongformNotice? {
        val result = LongformDraftCopyPublishPolicy.markPublishedAfterCopy(draft, client)
        result.draft?.let(::applyMarkedPublishedDraft)
        return result.notice
    }

    /**
     * Forks the draft to the chosen preset on the server; returned variants go to a picker,
     * otherwise the fork's compose URL is opened directly.
     */
    fun runFork(onOpenUrl: (String) -> Unit) {
        val item = _state.value.item ?: return
        viewModelScope.launch {
            val authToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
            if (authToken == null) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.errorUnauthorizedRes()))
                }
                return@launch
            }
            _state.update { it.copy(isForking = true, message = null) }
            try {
                val response = client.forkPlatform(
                    draftToken = item.token,
                    token = authToken,
                    body = ForkArticleDraftRequest(
                        targetPreset = _state.value.forkPreset,
                        regenerateText = _state.value.regenerateOnFork,
                    ),
                )
                val forkVariants = response.variants
                // Variants are parked together with the pending draft until applyForkVariant or
                // the picker's dismissal.
                if (!forkVariants.isNullOrEmpty()) {
                    _state.update {
                        it.copy(
                            message = null,
                            forkVariants = forkVariants,
                            forkPendingDraft = response.draft,
                            showForkVariantPicker = true,
                        )
                    }
                } else {
                    // When the URL cannot be normalized, the method returns without a message or
                    // navigation; finally still clears isForking.
                    val compose = LongformComposeUrl.normalize(response.draft.composeURL) ?: return@launch
                    _state.update {
                        it.copy(message = LongformArticleCopy.forkDoneNotice(response.draft.title))
                    }
                    onOpenUrl(compose)
                }
            } catch (error: ArticleDraftError) {
                _state.update { it.copy(message = error.notice()) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                }
            } finally {
                _state.update { it.copy(isForking = false) }
            }
        }
    }

    /**
     * Applies the chosen variant to the pending fork draft and then opens that draft's compose
     * URL.
     */
    fun applyForkVariant(variant: LongformGenerateVariant, onOpenUrl: (String) -> Unit) {
        val draft = _state.value.forkPendingDraft ?: return
        viewModelScope.launch {
            _state.update { it.copy(isForking = true, showForkVariantPicker = false) }
            try {
                val updated = orchestrator.applyVariant(draft, variant, draft.targetTextLength)
                val compose = LongformComposeUrl.normalize(updated.composeURL) ?: return@launch
                _state.update {
                    it.copy(message = LongformArticleCopy.forkDoneNotice(updated.title))
                }
                onOpenUrl(compose)
            } catch (error: ArticleDraftError) {
                _state.update { it.copy(message = error.notice()) }
            } catch (_: Exception) {
                _state.update {
                    it.copy(message = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                }
            } finally {
                _state.update { it.copy(isForking = false) }
            }
        }
    }

    /** Markdown of the loaded draft, or null when no draft is loaded. */
    fun copyMarkdown(): String? {
        val current = _state.value.loadedDraft ?: return null
        // Formatting follows the draft's own target preset, so the output uses the same preset the
        // draft was generated for.
        return LongformArticlePasteFormatter.markdown(
            title = current.title,
            blocks = current.blocks,
            imagePool = current.imagePool,
            preset = current.targetPreset,
        )
    }

    /** Marks the draft as copied and shows the copied notice. */
    fun markCopied() {
        // Sets the copied flag, which applyCachedVariant resets when the text changes.
        _state.update {
            it.copy(
                message = LongformNotice.Res(LongformArticleCopy.copiedMarkdownRes()),
                copiedMarkdown = true,
            )
        }
    }
}
