/*
 * Drives the long-form article entry screen. prepare seeds one MutableStateFlow, and the form
 * setters and pickers then edit it through copy. runGenerate sends the records and form to the
 * orchestrator and shows the returned variants, and applyVariant turns the chosen variant into the
 * applied draft. The copy and compose-URL helpers read the pending or applied draft. After
 * generating or applying, the variant cache, credit store, local binding and editor prefs are
 * saved under the draft token, and the lifecycle bus is notified afterwards. _state is internal so
 * the extension functions in this package can write it.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.AutoFillRecordSnapshot
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleRunInput
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformAutoFillService
import com.sysatra.feature.socialpublish.domain.LongformEntryFormPolicy
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.domain.LongformSupplementaryFieldSpec
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformArticlePasteFormatter
import com.sysatra.feature.socialpublish.service.LongformBillingEstimator
import com.sysatra.feature.socialpublish.service.LongformComposeUrl
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore
import com.sysatra.feature.socialpublish.service.LongformDraftCopyPublishPolicy
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore
import com.sysatra.feature.socialpublish.service.PhotoVisionDigestCacheStore
import com.sysatra.feature.socialpublish.service.SocialPublishCandidateAdapter
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// A non-positive capture time is treated as unknown.
internal fun List<LocalAssetEntity>.toSnapshots(): List<AutoFillRecordSnapshot> =
    map { entity ->
        AutoFillRecordSnapshot(
            latitude = entity.latitude,
            longitude = entity.longitude,
            takenAtMillis = entity.dateTakenMillis.takeIf { it > 0 },
            placeName = entity.placeName,
            placeClusterDisplayName = entity.placeClusterDisplayName,
        )
    }

/**
 * Built by Hilt. The draft token is the key shared by the variant cache, credit-charged, local
 * binding and editor prefs stores.
 */
@HiltViewModel
class LongformArticleEntryViewModel
    @Inject
    constructor(
        internal val database: SysaTraDatabase,
        private val articleDraftClient: ArticleDraftClient,
        private val orchestrator: LongformArticleOrchestrator,
        private val tokenStore: AuthTokenStore,
        private val repository: SysaTraRepository,
        private val nearbyPOISearchService: NearbyPOISearchService,
        private val variantCacheStore: LongformVariantCacheStore,
        private val creditChargedStore: LongformCreditChargedStore,
        private val localBindingStore: LongformDraftLocalBindingStore,
        private val editorPrefsStore: LongformDraftEditorPrefsStore,
        private val lifecycleBus: LongformDraftLifecycleBus,
    ) : ViewModel() {
        // The UI observes only the read-only state view. Writers always go through update or a
        // full assignment.
        internal val _state = MutableStateFlow(LongformArticleEntryUiState())
        val state: StateFlow<LongformArticleEntryUiState> = _state.asStateFlow()
        // Place name from the entry arguments, reused by auto-fill and by applyVariant. It stays
        // null when the caller gave none.
        internal var initialPlaceName: String? = null
        // Keyed by style rawValue. It holds the non-blank supplementary values left behind when
        // the user switches away from a style.
        internal val perStyleSupplementarySnapshots =
            mutableMapOf<String, List<KeyFactValue>>()

        // The installed refresher restores the repository session and then returns the stored
        // access token, or an empty string when none is stored.
        fun wireTokenRefresher() {
            articleDraftClient.tokenRefresher = {
                repository.restoreSession()
                tokenStore.getAccessToken().orEmpty()
            }
        }

        fun prepare(
            mediaIds: List<Long>,
            initialArticleStyle: LongformArticleStyle = LongformArticleStyle.OTHER,
            initialTopic: String = "",
            initialTargetTextLength: Int = 1500,
            initialCreditsRemaining: Int = 0,
            initialPlaceName: String? = null,
            hasArticleGrouping: Boolean = false,
            groupingSessionId: String? = null,
            initialSupplementaryValues: List<KeyFactValue> = emptyList(),
        ) {
            // Loading runs in a coroutine, so prepare returns before the state is seeded. Calls
            // made straight after it still see the previous state.
            viewModelScope.launch {
                prepareEntry(
                    mediaIds = mediaIds,
                    initialPlaceName = initialPlaceName,
                    initialArticleStyle = initialArticleStyle,
                    initialSupplementaryValues = initialSupplementaryValues,
                    initialTopic = initialTopic,
                    initialTargetTextLength = initialTargetTextLength,
                    initialCreditsRemaining = initialCreditsRemaining,
                    hasArticleGrouping = hasArticleGrouping,
                    groupingSessionId = groupingSessionId,
                )
            }
        }

        fun setTopic(value: String) {
            _state.update { it.copy(topic = value) }
        }

        fun setArticleStyle(style: LongformArticleStyle) {
            val snapshot = _state.value
            // Switching is ignored when the style is unchanged, and it is blocked entirely while
            // hasArticleGrouping is true.
            if (snapshot.articleStyle == style) return
            if (snapshot.hasArticleGrouping) return
            val priorStyle = snapshot.articleStyle
            // Only values with non-blank text are stashed. An all-blank form leaves any earlier
            // stash for the prior style in place rather than erasing it.
            val liveSnapshot = snapshot.supplementaryValues.filter { it.value.trim().isNotEmpty() }
            if (liveSnapshot.isNotEmpty()) {
                perStyleSupplementarySnapshots[priorStyle.rawValue] = liveSnapshot
            }
            val migrated =
                LongformSupplementaryFieldSpec.migratedValues(
                    snapshot.supplementaryValues,
                    priorStyle,
                    style,
                )
            // A stash for the target style wins over migrated values. Going A to B and back to A
            // restores A's saved values, sanitized for A.
            val restored = perStyleSupplementarySnapshots[style.rawValue]
            val nextValues =
                if (!restored.isNullOrEmpty()) {
                    LongformSupplementaryFieldSpec.sanitizedValues(restored, style)
                } else {
                    migrated
                }
            // autoFillCount goes back to 0 because the old count refers to the previous style's
            // fields. The auto-fill launched next sets it again.
            _state.update {
                it.copy(
                    articleStyle = style,
                    topic = LongformEntryFormPolicy.topicAfterStyleChange(snapshot.topic, priorStyle, style),
                    supplementaryValues = nextValues,
                    autoFillCount = 0,
                )
            }
            // Launched after the update so that it reads the new style. If the style changes again
            // before it finishes, runAutoFill discards its result.
            viewModelScope.launch { runAutoFill() }
        }

        // Only writes the value through the form policy. It neither refreshes billing nor re-runs
        // auto-fill.
        fun setSupplementaryValue(
            fieldId: String,
            value: String,
        ) {
            _state.update {
                it.copy(
                    supplementaryValues =
                        LongformEntryFormPolicy.setSupplementaryValue(
                            it.supplementaryValues,
                            fieldId,
                            value,
                        ),
                )
            }
        }

        fun setTargetTextLength(value: Int) {
            // Clamped to 500..5000, so 120 becomes 500. The billing estimate depends on length, so
            // it is recomputed straight away.
            _state.update { it.copy(targetTextLength = value.coerceIn(500, 5000)) }
            refreshBillingEstimate()
        }

        fun setTargetPreset(value: String) {
            _state.update { it.copy(targetPreset = value) }
        }

        fun dismissVariantPicker() {
            _state.update { it.copy(showVariantPicker = false) }
        }

        fun showVariantPicker() {
            _state.update { it.copy(showVariantPicker = true) }
        }

        fun clearToast() {
            _state.update { it.copy(toastNotice = null) }
        }

        fun dismissCreditSpendConfirm() {
            _state.update { it.copy(showCreditSpendConfirm = false) }
        }

        fun confirmCreditSpend() {
            // The pending flag is read before the dialog is hidden, so confirming resumes
            // whichever action opened it, first generate or regenerate.
            val regenerate = _state.value.pendingCreditConfirmIsRegen
            _state.update { it.copy(showCreditSpendConfirm = false) }
            runGenerate(regenerate)
        }

        fun dismissCaptionPaywall() {
            _state.update { it.copy(showCaptionPaywall = false) }
        }

        fun openPOIPicker(fieldId: String) {
            // activePOIFieldId records which supplementary field the picker will fill. Dismissing
            // resets it to blank.
            _state.update { it.copy(showPOIPicker = true, activePOIFieldId = fieldId) }
        }

        fun dismissPOIPicker() {
            _state.update { it.copy(showPOIPicker = false, activePOIFieldId = "") }
        }

        fun confirmPOI(candidate: NearbyPOICandidate) {
            val fieldId = _state.value.activePOIFieldId
            // With a blank field id the chosen candidate is dropped and the picker only closes.
            if (fieldId.isNotBlank()) {
                setSupplementaryValue(fieldId, candidate.name)
            }
            dismissPOIPicker()
        }

        suspend fun searchPOIs(query: String): List<NearbyPOICandidate> {
            val snapshot = _state.value
            // Uses the anchor set at prepare time, which may be null. 3000 is the same fixed
            // argument that auto-fill's POI search passes.
            return nearbyPOISearchService.searchPOIs(
                query,
                snapshot.anchorLat,
                snapshot.anchorLng,
                3000,
            )
        }

        suspend fun searchNearbyPOIs(): List<NearbyPOICandidate> {
            val snapshot = _state.value
            // Returns an empty list without calling the service when either anchor coordinate is
            // missing.
            val lat = snapshot.anchorLat ?: return emptyList()
            val lng = snapshot.anchorLng ?: return emptyList()
            return nearbyPOISearchService.fetchNearbyPOIs(lat, lng)
        }

        fun refreshBillingEstimate() {
            val snapshot = _state.value
            // The estimate depends only on record count and target length. Those change only in
            // prepareEntry and setTargetTextLength, and both call this.
            val estimate = LongformBillingEstimator.estimate(snapshot.records.size, snapshot.targetTextLength)
            _state.update { it.copy(billingEstimate = estimate) }
        }

        fun onGenerateClicked() {
            val snapshot = _state.value
            // Does nothing while a run is active or when there are no records.
            if (snapshot.isRunning || snapshot.records.isEmpty()) return
            // Without grouping, any positive estimate (say 3 credits) opens the spend confirmation
            // first. With grouping on, or with a zero or missing estimate, generation starts at
            // once.
            if (!snapshot.hasArticleGrouping && (snapshot.billingEstimate?.totalCredits ?: 0) > 0) {
                _state.update {
                    it.copy(
                        showCreditSpendConfirm = true,
                        pendingCreditConfirmIsRegen = false,
                    )
                }
                return
            }
            runGenerate(regenerate = false)
        }

        fun onRegenerateClicked() {
            // Regenerate always asks for confirmation, even with grouping or a zero estimate. The
            // empty-records check is left to runGenerate.
            if (_state.value.isRunning) return
            _state.update {
                it.copy(
                    showCreditSpendConfirm = true,
                    pendingCreditConfirmIsRegen = true,
                )
            }
        }

        fun runGenerate(regenerate: Boolean = false) {
            // The request is built from this snapshot, so form edits made while the run is in
            // progress do not change it.
            val snapshot = _state.value
            if (snapshot.isRunning || snapshot.records.isEmpty()) return
            viewModelScope.launch {
                val authToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
                // A missing or blank token ends the attempt with an unauthorized notice, before
                // isRunning is ever set.
                if (authToken == null) {
                    _state.update {
                        it.copy(errorNotice = LongformNotice.Res(LongformArticleCopy.errorUnauthorizedRes()))
                    }
                    return@launch
                }
                // A fresh generate drops the pending and applied drafts, while regenerate keeps
                // them. Variants are always cleared and the copy flags reset.
                _state.update {
                    it.copy(
                        isRunning = true,
                        progressNotice = null,
                        errorNotice = null,
                        variants = emptyList(),
                        pendingDraft = if (regenerate) it.pendingDraft else null,
                        appliedDraft = if (regenerate) it.appliedDraft else null,
                        appliedVariant = if (regenerate) it.appliedVariant else null,
                        copiedMarkdown = false,
                        copiedComposeURL = false,
                        showCaptionPaywall = false,
                    )
                }
                try {
                    val items =
                        SocialPublishCandidateAdapter.extractedItems(snapshot.records)
                    // Maps each record's mediaId string to its modification epoch seconds, which
                    // the run input carries as modificationDatesByRef.
                    val signatures =
                        snapshot.records.associate {
                            it.mediaId.toString() to PhotoVisionDigestCacheStore.modificationEpochSeconds(it)
                        }
                    val input =
                        LongformArticleRunInput(
                            extractedItems = items,
                            modificationDatesByRef = signatures,
                        )
                    val topic =
                        LongformEntryFormPolicy.fullGenerationTopic(
                            snapshot.articleStyle,
                            snapshot.topic,
                            snapshot.supplementaryValues,
                        )
                    // The preset is fixed to douban and the cache bucket to default, whatever
                    // targetPreset holds. Each progress callback rewrites progressNotice.
                    val result =
                        orchestrator.run(
                            input = input,
                            topic = topic,
                            targetTextLength = snapshot.targetTextLength,
                            targetPreset = "douban",
                            authToken = authToken,
                            cacheBucket = "default",
                            groupingSessionId = snapshot.groupingSessionId,
                        ) { progress ->
                            applyProgress(progress)
                        }
                    // The list shown is the one the cache store returns, not result.variants.
                    // Regenerate appends to the cache, and a fresh run saves a new entry.
                    val variants =
                        persistGenerationCaches(
                            draft = result.draft,
                            variants = result.variants,
                            regenerate = regenerate,
                            selectedVariantId = null,
                        )
                    // Listeners are notified only after the caches, binding and prefs are written.
                    lifecycleBus.notifyChanged()
                    _state.update {
                        it.copy(
                            targetPreset = "douban",
                            variants = variants,
                            pendingDraft = result.draft,
                            showVariantPicker = true,
                        )
                    }
                } catch (throwable: ArticleDraftError) {
                    // InsufficientCredits also opens the caption paywall. Other draft errors only
                    // show their own notice.
                    _state.update {
                        it.copy(
                            errorNotice = throwable.notice(),
                            showCaptionPaywall = throwable is ArticleDraftError.InsufficientCredits,
                        )
                    }
                } catch (exception: Exception) {
                    // Any other Exception maps to the generic transport error notice.
                    _state.update {
                        it.copy(errorNotice = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                    }
                } finally {
                    // Runs on success and on failure alike, so isRunning never stays true after
                    // the run ends.
                    _state.update { it.copy(isRunning = false) }
                }
            }
        }

        fun applyVariant(variant: LongformGenerateVariant) {
            val snapshot = _state.value
            // Needs a pending draft from a generate run and returns silently without one.
            val draft = snapshot.pendingDraft ?: return
            viewModelScope.launch {
                _state.update {
                    it.copy(
                        isRunning = true,
                        progressNotice = LongformNotice.Res(LongformArticleCopy.progressApplyingRes()),
                        showVariantPicker = false,
                    )
                }
                try {
                    // A missing token is thrown as Unauthorized so that the draft-error branch
                    // below shows its notice.
                    val authToken = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
                        ?: throw ArticleDraftError.Unauthorized
                    val applied =
                        orchestrator.applyVariant(
                            draft = draft,
                            variant = variant,
                            targetTextLength = snapshot.targetTextLength,
                            placeName = initialPlaceName,
                        )
                    // Deletes the account's other untitled drafts but keeps the one just applied,
                    // then binds local records to it.
                    cleanupUntitledShellDrafts(authToken = authToken, keepToken = applied.token)
                    persistLocalBinding(applied.token)
                    // Prefs come from the snapshot taken when applyVariant was called and are
                    // keyed by the applied token.
                    editorPrefsStore.save(
                        draftToken = applied.token,
                        articleStyle = snapshot.articleStyle,
                        topic = snapshot.topic,
                        targetTextLength = snapshot.targetTextLength,
                        supplementaryValues = snapshot.supplementaryValues,
                    )
                    val cache = variantCacheStore.load(applied.token)
                    // Prefers the cached variant list for the applied token and falls back to the
                    // in-memory list when the cache has none.
                    val variants = cache?.generateVariants ?: snapshot.variants
                    variantCacheStore.updateSelection(
                        draft = applied,
                        variants = variants,
                        selectedVariantId = variant.id,
                    )
                    lifecycleBus.notifyChanged()
                    // pendingDraft is cleared, so copyVariantMarkdown returns null and applying
                    // again needs a new generate.
                    _state.update {
                        it.copy(
                            variants = variants,
                            pendingDraft = null,
                            appliedDraft = applied,
                            appliedVariant = variant,
                            toastNotice = LongformArticleCopy.variantAppliedNotice(variant.label),
                        )
                    }
                } catch (throwable: ArticleDraftError) {
                    _state.update { it.copy(errorNotice = throwable.notice()) }
                } catch (exception: Exception) {
                    _state.update {
                        it.copy(errorNotice = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                    }
                } finally {
                    // Also clears progressNotice, which this method set to the applying message.
                    _state.update { it.copy(isRunning = false, progressNotice = null) }
                }
            }
        }

        fun copyAppliedMarkdown(): String? {
            val snapshot = _state.value
            // Needs an applied variant. The image pool comes from the applied draft, or from the
            // pending draft when there is no applied one.
            val variant = snapshot.appliedVariant ?: return null
            val draft = snapshot.appliedDraft ?: snapshot.pendingDraft ?: return null
            return LongformArticlePasteFormatter.markdown(
                title = variant.title,
                blocks = variant.blocks,
                imagePool = draft.imagePool,
                preset = snapshot.targetPreset,
            )
        }

        fun copyVariantMarkdown(variant: LongformGenerateVariant): String? {
            // Reads the pending draft, so it only works between generation and apply.
            val draft = _state.value.pendingDraft ?: return null
            return LongformArticlePasteFormatter.markdown(
                title = variant.title,
                blocks = variant.blocks,
                imagePool = draft.imagePool,
                preset = _state.value.targetPreset,
            )
        }

        fun composeUrl(): String? {
            // The applied draft takes precedence over the pending one.
            val draft = _state.value.appliedDraft ?: _state.value.pendingDraft ?: return null
            return LongformComposeUrl.normalize(draft.composeURL)
        }

        fun markCopiedMarkdown() {
            _state.update {
                it.copy(
                    copiedMarkdown = true,
                    toastNotice = LongformNotice.Res(LongformArticleCopy.copiedMarkdownRes()),
                )
            }
        }

        fun markCopiedComposeURL() {
            _state.update {
                it.copy(
                    copiedComposeURL = true,
                    toastNotice = LongformNotice.Res(LongformArticleCopy.copiedComposeUrlRes()),
                )
            }
        }

        suspend fun markPublishedAfterCopy(draft: ArticleDraftResponse): LongformNotice? {
            val result =
                LongformDraftCopyPublishPolicy.markPublishedAfterCopy(draft, articleDraftClient)
            // State and the bus change only when the policy returns an updated draft. The notice
            // is returned either way.
            result.draft?.let { updated ->
                _state.update {
                    it.copy(appliedDraft = updated, toastNotice = result.notice)
                }
                lifecycleBus.notifyChanged()
            }
            return result.notice
        }

        // Plain copy of the four form fields from the current state.
        fun formSnapshot(): LongformEntryFormSnapshot {
            val snapshot = _state.value
            return LongformEntryFormSnapshot(
                articleStyle = snapshot.articleStyle,
                topic = snapshot.topic,
                targetTextLength = snapshot.targetTextLength,
                supplementaryValues = snapshot.supplementaryValues,
            )
        }

        internal suspend fun runAutoFill() {
            // Values are computed outside the update and merged inside it only when the style
            // still matches the one read here.
            val snapshot = _state.value
            if (snapshot.records.isEmpty()) return
            val snapshots = snapshot.records.toSnapshots()
            val localAndPoi =
                localAndPoiValues(
                    snapshots = snapshots,
                    style = snapshot.articleStyle,
                )
            val sanitizedFetched =
                LongformSupplementaryFieldSpec.sanitizedValues(
                    localAndPoi,
                    snapshot.articleStyle,
                )
            // Adds the photo-level place to the sanitized values, using the place name from the
            // entry arguments.
            val next =
                LongformAutoFillService.applyPhotoLevelPlace(
                    values = sanitizedFetched,
                    style = snapshot.articleStyle,
                    placeName = initialPlaceName,
                )
            _state.update {
                // Leaves the state untouched when the style changed during the fetch, so fields
                // for the old style never enter the new style's form.
                if (it.articleStyle != snapshot.articleStyle) return@update it
                // mergePreservingUserEdits keeps the user's own entries. A negative hint is stored
                // as 0.
                val (merged, hint) =
                    LongformAutoFillService.mergePreservingUserEdits(it.supplementaryValues, next)
                it.copy(
                    supplementaryValues = merged,
                    autoFillCount = hint.coerceAtLeast(0),
                )
            }
        }

        // Starts from the locally derived values. When the style has a POI query and the records
        // give a GPS anchor, the name of the first search hit becomes the value for the query's
        // field id.
        private suspend fun localAndPoiValues(
            snapshots: List<AutoFillRecordSnapshot>,
            style: LongformArticleStyle,
        ): List<KeyFactValue> {
            val merged = LongformAutoFillService.localValues(snapshots, style).toMutableList()
            val poiConfig = LongformAutoFillService.poiQuery(style) ?: return merged
            val anchor = LongformAutoFillService.firstGpsAnchor(snapshots) ?: return merged
            val poiName =
                runCatching {
                    nearbyPOISearchService
                        .searchPOIs(
                            poiConfig.first,
                            anchor.first,
                            anchor.second,
                            3000,
                        ).firstOrNull()
                        ?.name
                }.getOrNull()?.trim().orEmpty()
            if (poiName.isNotEmpty()) {
                // The old entry is removed first so the field appears only once.
                merged.removeAll { it.id == poiConfig.second }
                merged.add(KeyFactValue(poiConfig.second, poiName))
            }
            return merged
        }

        // Best effort: failures while listing or deleting drafts are ignored.
        private suspend fun cleanupUntitledShellDrafts(
            authToken: String,
            keepToken: String,
        ) {
            runCatching {
                // Keeps only drafts with a blank title whose token is not keepToken. If one delete
                // fails, the drafts after it are left in place.
                val drafts =
                    articleDraftClient.listDrafts(authToken)
                        .filter { it.title.isBlank() && it.token != keepToken }
                for (draft in drafts) {
                    articleDraftClient.deleteDraft(draft.token, authToken)
                }
            }
        }

        // Saves everything tied to a newly generated draft and returns the variant list the cache
        // store hands back.
        private fun persistGenerationCaches(
            draft: com.sysatra.feature.socialpublish.domain.ArticleDraftResponse,
            variants: List<com.sysatra.feature.socialpublish.domain.LongformGenerateVariant>,
            regenerate: Boolean,
            selectedVariantId: String?,
        ): List<com.sysatra.feature.socialpublish.domain.LongformGenerateVariant> {
            val nextVariants =
                if (regenerate) {
                    variantCacheStore.appendVariants(draft, variants, selectedVariantId)
                } else {
                    variantCacheStore.save(draft, variants, selectedVariantId)
                }
            // Positive server charges are recorded as they come. A regenerate that reports no
            // charge adds the locally computed regenerate cost to the prior total instead, so a
            // prior 10 plus a cost of 4 is stored as 14.
            val charged = draft.imageCreditsCharged + draft.textCreditsCharged
            if (charged > 0) {
                creditChargedStore.mark(draft.token, charged)
            } else if (regenerate) {
                val prior = creditChargedStore.credits(draft.token)
                val regenerateCost =
                    com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec
                        .regenerateTextCredits(_state.value.targetTextLength)
                creditChargedStore.mark(draft.token, prior + regenerateCost)
            }
            // Binding and prefs follow the credit record and use the current state, not the
            // snapshot from runGenerate.
            persistLocalBinding(draft.token)
            val snapshot = _state.value
            editorPrefsStore.save(
                draftToken = draft.token,
                articleStyle = snapshot.articleStyle,
                topic = snapshot.topic,
                targetTextLength = snapshot.targetTextLength,
                supplementaryValues = snapshot.supplementaryValues,
            )
            return nextVariants
        }

        // Stores the records' media ids and their pHashes in the same order, with a missing pHash
        // saved as an empty string, so the two lists line up by index.
        private fun persistLocalBinding(draftToken: String) {
            localBindingStore.save(
                draftToken = draftToken,
                orderedRefs = _state.value.records.map { it.mediaId.toString() },
            )
            localBindingStore.savePhashes(
                draftToken = draftToken,
                phashes = _state.value.records.map { it.pHash.orEmpty() },
            )
        }
    }
