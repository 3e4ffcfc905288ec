package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore
import com.sysatra.feature.socialpublish.service.LongformGroupingExtractService
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.IOException

@HiltViewModel
class SocialDraftEntryViewModel @Inject constructor(
    private val draftStore: SocialDraftSelectionStore,
    private val aiService: AiService,
    private val settingsApi: SettingsApi,
    private val articleProofreadService: ArticleProofreadService,
    private val tokenStore: AuthTokenStore,
    private val longformDraftSyncService: LongformDraftSyncService,
    private val captionHistoryStore: CaptionGenerationHistoryStore,
    private val longformResumeStore: LongformGenerationResumeStore,
    private val creditChargedStore: LongformCreditChargedStore,
    private val longformHistoryResumeStore: LongformHistoryResumeStore,
    private val longformRefreshSegmentService: LongformRefreshSegmentService,
    private val longformSectionPlanService: LongformSectionPlanService,
    private val longformPhotoMetadataService: LongformPhotoMetadataService,
    private val levelDraftService: LevelDraftService,
    private val historyCreditsFetchService: CaptionHistoryCreditsFetchService,
    private val groupingExtractService: LongformGroupingExtractService,
    private val longformAngleExtractService: LongformAngleExtractService,
    private val longformOutlineExtractService: LongformOutlineExtractService,
    private val longformRenderService: LongformRenderService,
    private val longformImageAutoFillService: LongformImageAutoFillService,
    private val existingUserPreferenceOptionsProvider: ExistingUserPreferenceOptionsProvider,
    private val levelGenerationNoticeStore: LevelGenerationNoticeStore,
    private val networkConnectivityObserver: NetworkConnectivityObserver,
    private val draftProcessLifecycleCoordinator: DraftProcessLifecycleCoordinator,
) : ViewModel() {

    private var longformHistoryResume: LongformHistoryResumePayload? = null
    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    private var currentDraftId: String = ""
    private val networkRestoreNotifier = NetworkRestoreNotifier(networkConnectivityObserver)

    fun extractLongformGrouping(draftViewModel: SocialDraftViewModel) {
        // Returns early while the draft screen already shows a grouping in progress, so a second
        // tap does not start a second paid request.
        if (draftViewModel.uiState.value.longformGroupingBusy) return
        viewModelScope.launch {
            val orderedRefs = _state.value.orderedRefs
            if (orderedRefs.isEmpty()) return@launch
            val articleStyle = draftViewModel.uiState.value.articleStyle
            val snapshots = photoMetadataSnapshots(orderedRefs)
            val isFirstGrouping = draftViewModel.uiState.value.advancedGrouping == null
            // The busy flag carries the credit cost for the current photo count, shown as 0 when
            // bundleCredits returns null.
            draftViewModel.setGroupingBusy(true, LongformArticleSpec.bundleCredits(orderedRefs.size) ?: 0)
            try {
                // A blank token counts as signed out, the same as no token.
                val token = tokenStore.getAccessToken()?.takeUnless { it.isBlank() }
                if (token.isNullOrEmpty()) {
                    // Signed out: group locally without a toast.
                    applyLocalGroupingFallback(draftViewModel, articleStyle, snapshots, orderedRefs, false)
                    return@launch
                }
                val extraction = groupingExtractService.extract(
                    articleStyle, orderedRefs, snapshots, currentDraftId, token,
                )
                // The user switched style while the request was running; drop the result.
                if (articleStyle != draftViewModel.uiState.value.articleStyle) return@launch
                // This is a first preview only when no grouping existed before the request and no
                // preview snapshot has appeared since.
                val isFirstPreview = isFirstGrouping &&
                    draftViewModel.uiState.value.longformPreviewSnapshot == null
                draftViewModel.applyGroupingResult(
                    extraction.grouping,
                    extraction.remainingCredits,
                    extraction.groupingAttempts,
                    extraction.maxAttemptsPerTier,
                    if (isFirstGrouping) extraction.creditCost else 0,
                    isFirstPreview,
                )
                // The credit mark is keyed by the preview's draft token, falling back to the
                // resumed history item's token. With neither, nothing is marked.
                val draftToken = draftViewModel.uiState.value.longformPreviewSnapshot?.draftToken
                    ?: longformHistoryResume?.listItem?.token
                if (!draftToken.isNullOrEmpty() && extraction.creditCost > 0) {
                    creditChargedStore.mark(draftToken, extraction.creditCost)
                }
                // The history session must exist before the grouping and credits are written to
                // it.
                captionHistoryStore.ensureSession(currentDraftId, orderedRefs, null, DraftPreviewChannel.LONGFORM)
                captionHistoryStore.persistAdvancedGrouping(
                    currentDraftId, extraction.grouping, DraftPreviewChannel.LONGFORM,
                )
                if (extraction.creditCost > 0) {
                    // A first grouping raises the recorded total to at least this cost rather than
                    // adding to it, so the same first charge is not counted twice. Later groupings
                    // add their cost on top.
                    if (isFirstGrouping) {
                        captionHistoryStore.persistCreditsPaidAtLeast(currentDraftId, extraction.creditCost)
                    } else {
                        captionHistoryStore.addCreditsPaid(currentDraftId, extraction.creditCost)
                    }
                }
                // An empty result is still applied and saved; the user only gets a toast.
                if (extraction.grouping.sections.isEmpty()) {
                    _state.update {
                        it.copy(toastMessage = null, toastMessageRes = LongformArticleCopy.groupingEmptyToastRes())
                    }
                }
            } catch (e: ArticleDraftError) {
                // Running out of credits opens a dialog instead of the generic error toast.
                if (e is ArticleDraftError.InsufficientCredits) {
                    _state.update { it.copy(showInsufficientCreditsDialog = true) }
                } else {
                    _state.update {
                        it.copy(toastMessage = null, toastMessageRes = LongformArticleCopy.groupingErrorRes())
                    }
                }
            } catch (e: IOException) {
                // Network failure: group locally and tell the user.
                applyLocalGroupingFallback(draftViewModel, articleStyle, snapshots, orderedRefs, true)
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic Exception handler below can swallow
                // it, so the coroutine still stops.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(toastMessage = null, toastMessageRes = LongformArticleCopy.groupingErrorRes())
                }
            } finally {
                // Runs on every exit, including the early returns and cancellation, so the busy
                // flag is always cleared.
                draftViewModel.setGroupingBusy(false)
            }
        }
    }
}
