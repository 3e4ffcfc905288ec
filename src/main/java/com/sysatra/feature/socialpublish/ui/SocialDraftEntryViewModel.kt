/*
 * Drives the draft entry screen for social and longform posts. It holds one
 * SocialDraftEntryUiState in a state flow and changes it as photos are added, removed, reordered,
 * folded or demoted, as a persona, products, key facts, place or weather option is picked, and as
 * drafts are resumed, saved or delivered. A session starts through prepare, prepareFromResume or
 * prepareFromLongformResume, which fill the photo records, their order and the assembled caption
 * context. Many later edits rebuild that context through the draft context assembler and write the
 * change to the caption history store under currentDraftId. A companion SocialDraftViewModel is
 * passed into many methods, and wireDraftViewModel gives it callbacks that read this view model's
 * state when they run. The draft id, batch id, cached weather environment, memoir plans and undo
 * stack live in private fields beside the flow, and resetForNewSession resets them together.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.StylePersonaEntity
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.delivery.SocialDeliverCaption
import com.sysatra.feature.socialpublish.delivery.SocialDeliverPasteboard
import com.sysatra.feature.socialpublish.delivery.SocialDeliverRecordWriter
import com.sysatra.feature.socialpublish.delivery.SocialPlatformDeliverRouter
import com.sysatra.feature.socialpublish.delivery.SocialTargetAppLauncher
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftGenre
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import com.sysatra.feature.socialpublish.domain.CaptionWeatherLoadState
import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPhotoAddToPublishingPolicy
import com.sysatra.feature.socialpublish.domain.DraftPhotoReorderDropSpec
import com.sysatra.feature.socialpublish.domain.DraftPlaceSectionItem
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.DraftPreviewPhotoDismissPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewPhotoPoolPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewPublishLine
import com.sysatra.feature.socialpublish.domain.KeyFactSpec
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformArticleSpec
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.PersonaProductMode
import com.sysatra.feature.socialpublish.domain.PhotoMetadataSnapshot
import com.sysatra.feature.socialpublish.domain.PostHighlightSpec
import com.sysatra.feature.socialpublish.domain.ProductRecognitionBanner
import com.sysatra.feature.socialpublish.domain.ProductRecognitionPrefill
import com.sysatra.feature.socialpublish.domain.ProductSessionAssignment
import com.sysatra.feature.socialpublish.domain.PublishContextProfile
import com.sysatra.feature.socialpublish.domain.ShopCard
import com.sysatra.feature.socialpublish.domain.SocialDraftLifecycleAction
import com.sysatra.feature.socialpublish.domain.SocialDraftLifecyclePolicy
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchPolicy
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchRecord
import com.sysatra.feature.socialpublish.domain.SocialDraftSupplementSearchTarget
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.domain.SocialPublishScenario
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPickPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirGenerationSpec
import com.sysatra.feature.socialpublish.memoir.ui.MemoirGenerationPhotoItem
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumePayload
import com.sysatra.feature.socialpublish.service.CloudVisionUploadConsentStore
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.DraftWeatherPreferences
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore
import com.sysatra.feature.socialpublish.service.LongformDraftEditorPrefsStore
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformGroupingExtractService
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import com.sysatra.feature.socialpublish.service.LongformVariantCacheStore
import com.sysatra.feature.socialpublish.service.PhotoSelectionRanker
import com.sysatra.feature.socialpublish.service.PublishContextJson
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.SelectionCandidate
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionCopyPublishService
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.SocialPublishCandidateAdapter
import com.sysatra.feature.socialpublish.service.SocialStyleLearningPromptStore
import com.sysatra.feature.socialpublish.service.StylePersonaDeduper
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService
import com.sysatra.feature.socialpublish.service.VisionUploadGate
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import com.sysatra.feature.socialpublish.service.place.PublishSessionPlaceStore
import com.sysatra.feature.socialpublish.service.refine.ClipEmbeddingSimilarity
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedGroupsPersistence
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedUnfoldPolicy
import com.sysatra.feature.socialpublish.service.refine.DraftOrderedRefsUndoStack
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper
import com.sysatra.feature.socialpublish.service.weather.CaptionGenerationWeatherGate
import com.sysatra.feature.socialpublish.service.weather.ContextBundleBuilder
import com.sysatra.feature.socialpublish.service.weather.SessionEnvironmentAnchor
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import java.util.Calendar
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most collaborators are private. The ones marked internal stay visible across the module, so
 * module-level helpers that are handed this instance can reach them. Such helpers are called in
 * saveShopCard, runProductRecognition, applyProductRecognitionBackfill and refinePhotos.
 */
@HiltViewModel
class SocialDraftEntryViewModel @Inject constructor(
    internal val database: SysaTraDatabase,
    internal val captionService: SocialCaptionService,
    private val captionClient: SocialCaptionClient,
    internal val tokenStore: AuthTokenStore,
    internal val repository: SysaTraRepository,
    private val deliverRouter: SocialPlatformDeliverRouter,
    private val pasteboard: SocialDeliverPasteboard,
    private val deliverRecordWriter: SocialDeliverRecordWriter,
    private val visionConsentStore: CloudVisionUploadConsentStore,
    internal val draftContextAssembler: SocialDraftContextAssembler,
    private val visionUploadGate: VisionUploadGate,
    internal val activePersonaStore: ActivePersonaStore,
    internal val captionHistoryStore: CaptionGenerationHistoryStore,
    private val copyPublishService: SocialCaptionCopyPublishService,
    internal val currentSocialDraftStore: CurrentSocialDraftStore,
    private val contextBundleBuilder: ContextBundleBuilder,
    internal val draftWeatherPreferences: DraftWeatherPreferences,
    private val placeStore: PublishSessionPlaceStore,
    private val nearbyPOISearchService: NearbyPOISearchService,
    internal val publishContextService: PublishContextService,
    private val groupingExtractService: LongformGroupingExtractService,
    private val localBindingStore: LongformDraftLocalBindingStore,
    private val editorPrefsStore: LongformDraftEditorPrefsStore,
    private val creditChargedStore: LongformCreditChargedStore,
    private val articleDraftClient: ArticleDraftClient,
    private val longformOrchestrator: LongformArticleOrchestrator,
    private val variantCacheStore: LongformVariantCacheStore,
    private val lifecycleBus: LongformDraftLifecycleBus,
    private val memoirStore: MemoirGenerationStore,
    private val memoirTimelineStore: MemoryTimelineStore,
    private val styleProfileRebuildService: StyleProfileRebuildService,
    private val styleLearningPromptStore: SocialStyleLearningPromptStore,
) : ViewModel() {

    private companion object {
        const val LANGUAGE_ZH = "zh"
        /**
         * Default value of batchReviewType. It is passed as reviewType to the context bundle
         * builder for weather eligibility, and to the caption context used when generating
         * variants.
         */
        const val REVIEW_TYPE_SOCIAL_DRAFT = "social_draft"
    }

    // Holds earlier snapshots of photo order, folded groups and draft-pool pins. A snapshot is
    // pushed before a demotion, a refine, a time sort or a quality reorder, and undoPhotoPoolEdit
    // pops one. resetForNewSession swaps in an empty stack, so undo never reaches into an earlier
    // session.
    private var photoPoolUndoStack = DraftOrderedRefsUndoStack()
    // Key for every caption-history, place-store and delivery write of this screen. It starts
    // random and takes the resumed session id in prepareFromResume. It may take a stored bound id
    // in prepareFromLongformResume, and it is replaced after a delivery when the lifecycle policy
    // asks for a new session.
    internal var currentDraftId: String = UUID.randomUUID().toString()
    // Groups the per-asset delivery records and the delivered mark of one delivery round. It gets
    // a new random value on reset, on either resume path, and when a new session starts after
    // delivery.
    private var currentBatchId: String = UUID.randomUUID().toString()
    // Last environment fetched by refreshWeatherEnvironment, or null when weather is off,
    // ineligible or unavailable. The variants provider passes it on only while useWeatherInCopy is
    // on, and persistDraft saves its weather snapshot id.
    private var cachedEnvironment: CaptionEnvironmentContext? = null
    // Whether the context bundle for the current photos allows weather in the prompt. It lives
    // outside the UI state, is rewritten by environmentAnchor and refreshWeatherEnvironment, and
    // feeds weatherGateSnapshot.
    private var weatherContextEligible = false
    // Set by saveDraftAndLeave so a second tap cannot start a second save. Only resetForNewSession
    // sets it back to false.
    private var leaveInProgress = false
    // Set only by prepareFromLongformResume. Its list item token stands in for the draft token
    // when the longform preview snapshot has none, both in persistDraft and in
    // extractLongformGrouping.
    private var longformHistoryResume: LongformHistoryResumePayload? = null
    // Photo plan built from the memory timeline for a memoir draft. While it is null,
    // replenishMemoirPhotos and selectMemoirPhotoCap do nothing, and replaceOrderedRefs reports
    // memoirCanReplenish as false.
    private var memoirPhotoPlan: MemoirDraftPhotoPlan? = null
    // Pick plan of a memoir record, holding the record id, scope years and capacity. The length,
    // cap and picker methods all return early while it is null.
    private var memoirPickPlan: MemoirDraftPhotoPickPlan? = null
    // Refs the user removed through the memoir photo picker; replenishing skips them.
    private var memoirExcludedRefs: Set<String> = emptySet()
    private var batchReviewType: String = REVIEW_TYPE_SOCIAL_DRAFT

    /** 长文历史回放上下文，可能为 null。 */
    fun longformHistoryResume(): LongformHistoryResumePayload? = longformHistoryResume

    // Single holder of the screen state. Most writers use update, which reruns its lambda when
    // another write lands first. prepareFromResume uses its own compare-and-set loop, while
    // resetForNewSession and applyPhotoPoolSnapshot assign the value outright.
    internal val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()

    /** 开始新的草稿会话：清空界面状态，并生成新的草稿与批次 ID。 */
    fun resetForNewSession() {
        // Clearing the leave guard lets saveDraftAndLeave run again for the new session.
        leaveInProgress = false
        _state.value = SocialDraftEntryUiState()
        currentDraftId = UUID.randomUUID().toString()
        currentBatchId = UUID.randomUUID().toString()
        photoPoolUndoStack = DraftOrderedRefsUndoStack()
        cachedEnvironment = null
        weatherContextEligible = false
        longformHistoryResume = null
        memoirPhotoPlan = null
        memoirPickPlan = null
        memoirExcludedRefs = emptySet()
        // refreshStyleLearningStatus launches its own coroutine, so this outer launch finishes as
        // soon as that one is started.
        viewModelScope.launch {
            refreshStyleLearningStatus()
        }
    }

    // Reads the active persona id, loads its style-learning status, and stores both the status and
    // the prompt flag in one state update. The prompt shows only when the status reports a cold
    // start and the stored dismissal is not set.
    fun refreshStyleLearningStatus() {
        viewModelScope.launch {
            val persona = activePersonaStore.activeId()
            val status = styleProfileRebuildService.loadStyleLearningStatus(persona)
            // Runs before isDraftPromptDismissed is read, so if this call clears the stored
            // dismissal, the prompt decision below already sees that.
            styleLearningPromptStore.clearDraftPromptDismissIfTrusted(status.totalSamples)
            val dismissed = styleLearningPromptStore.isDraftPromptDismissed()
            // 仅冷启动且用户未关闭过提示时展示
            val shouldPrompt = status.isColdStart && !dismissed
            _state.update { state ->
                state.copy(
                    styleLearningStatus = status,
                    showStyleLearningPrompt = shouldPrompt,
                )
            }
        }
    }

    // Persists the dismissal before hiding the prompt. A later refreshStyleLearningStatus then
    // reads the flag as dismissed, unless the store clears it again.
    fun dismissStyleLearningPrompt() {
        viewModelScope.launch {
            styleLearningPromptStore.dismissDraftPrompt()
            _state.update { state ->
                state.copy(showStyleLearningPrompt = false)
            }
        }
    }

    // Fire-and-forget entry for a fresh draft from picked media ids. The work runs in
    // prepareInternal inside the view model scope, so callers cannot await it and the state
    // arrives later through the flow. Without arguments it starts on XIAOHONGSHU and keeps the
    // user's selection.
    fun prepare(
        mediaIds: List<Long>,
        initialPlatform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
        preserveUserSelection: Boolean = true,
    ) {
        viewModelScope.launch {
            prepareInternal(mediaIds, initialPlatform, preserveUserSelection)
        }
    }

    // Rebuilds a caption draft from a history payload on the IO dispatcher. Callers can await it:
    // it returns only after the state, the current-draft pointer and the place section are set and
    // the weather refresh has been started.
    suspend fun prepareFromResume(payload: CaptionPublishHistoryResumePayload) {
        withContext(Dispatchers.IO) {
            // Reusing the session id ties every later history write to the resumed session. The
            // fresh batch id keeps future deliveries apart from earlier ones.
            currentDraftId = payload.sessionId
            currentBatchId = UUID.randomUUID().toString()
            val personas = database.stylePersonaDao().getAll()
            // Keep the resumed persona only if it still exists.
            val personaId = payload.personaId?.takeIf { id -> personas.any { it.id == id } }
            // The default publish profile, loaded with a null argument, feeds the first persona
            // option built by draftPersonaOptions.
            val profile = publishContextService.loadForDraft(null)
            val options = personas.draftPersonaOptions(profile)
            val assembled = draftContextAssembler.assemble(
                records = payload.records,
                platform = payload.platform,
                preserveUserSelection = true,
                personaSelection = SocialDraftContextAssembler.PersonaSelection(personaId),
            )
            // A payload without a saved preview channel falls back to the channel derived from its
            // platform.
            val channel = payload.previewChannel ?: DraftPreviewChannel.from(payload.platform)
            val resumeDraftExtras = captionHistoryStore.loadDraftSessionExtras(payload.sessionId)
            val resumeWeather = resumeDraftExtras?.useWeatherInCopy ?: draftWeatherPreferences.useWeatherInCopy()
            // Collapsed groups are looked up only when draft extras exist for the session;
            // otherwise restored gets null raw JSON.
            val resumeCollapsedJson = if (resumeDraftExtras != null) {
                captionHistoryStore.fetchSession(payload.sessionId)?.collapsedGroupsJson
            } else {
                null
            }
            // restored checks the saved groups against the payload's photo order. component1 keeps
            // only the groups, the first part of its result.
            val resumeCollapsed = DraftCollapsedGroupsPersistence.restored(resumeCollapsedJson, payload.orderedRefs).component1()
            // Missing extras mean single-place mode, an empty place label and no pinned draft-pool
            // photos.
            val resumeMultiPlace = resumeDraftExtras?.useMultiPlace ?: false
            val resumePlaceLabel = resumeDraftExtras?.placeLabel.orEmpty()
            val resumePinnedRefs = resumeDraftExtras?.draftPoolPinnedRefs ?: emptySet()
            // The key-fact template follows the resumed persona's option. A null persona id
            // matches the first, default option, whose persona id is also null.
            val resumeTemplateId = options.firstOrNull { it.personaId == personaId }?.sourceTemplateId
            // The channel suggestion depends only on how many photos are in the resumed order.
            val resumeSuggestion = DraftChannelSuggestPolicy.suggestion(payload.orderedRefs.size)
            // Compare-and-set loop. The next state is built from the latest value and committed
            // only if nothing else wrote in between, compared by equality. On a clash it rebuilds
            // from the newer value. The side effects below run once, after the commit that won.
            while (true) {
                val previous = _state.value
                val next = previous.copy(
                    records = payload.records,
                    orderedRefs = payload.orderedRefs,
                    captionContext = assembled.context,
                    modificationDatesByRef = assembled.modificationDatesByRef,
                    personaOptions = options,
                    selectedPersonaId = personaId,
                    previewChannel = channel,
                    collapsedGroups = resumeCollapsed.associate { it.keptRef to it.foldedRefs },
                    draftPoolPinnedRefs = resumePinnedRefs,
                    useWeatherInCopy = resumeWeather,
                    useMultiPlace = resumeMultiPlace,
                    restaurantShopName = resumePlaceLabel,
                    keyFactTemplateId = resumeTemplateId,
                    channelSuggestion = resumeSuggestion,
                    weatherLoadState = CaptionWeatherLoadState.IDLE,
                )
                if (_state.compareAndSet(previous, next)) {
                    currentSocialDraftStore.setCurrent(
                        draftId = payload.sessionId,
                        photoCount = payload.orderedRefs.size,
                    )
                    // Both refreshes read the state just committed. refreshPlaceSection finishes
                    // before this returns, while refreshWeatherEnvironment only starts its own
                    // coroutine.
                    refreshPlaceSection()
                    refreshWeatherEnvironment()
                    break
                }
            }
        }
    }

    // Restores a longform history item into this screen on the IO dispatcher. It picks or creates
    // the caption session bound to the item's token and rebuilds the photo state on the LONGFORM
    // channel. It then saves the binding again and, when the token belongs to a memoir record,
    // loads the memoir photo plan.
    suspend fun prepareFromLongformResume(payload: LongformHistoryResumePayload) {
        withContext(Dispatchers.IO) {
            longformHistoryResume = payload
            val bindToken = payload.listItem.token
            val existingSessionId = localBindingStore.loadCaptionSessionId(bindToken)
            // Reuse the bound session id only while its session still exists.
            val sessionId = existingSessionId?.takeIf { captionHistoryStore.fetchSession(it) != null } ?: UUID.randomUUID().toString()
            currentDraftId = sessionId
            currentBatchId = UUID.randomUUID().toString()
            // Saving the id right away means the next resume of the same token finds this session,
            // even one just created.
            localBindingStore.saveCaptionSessionId(bindToken, currentDraftId)
            val personas = database.stylePersonaDao().getAll()
            // The active persona is kept only if it still exists in the database; otherwise the
            // default option is selected.
            val restoredDraftPersonaId = activePersonaStore.activeId()
                ?.takeIf { id -> personas.any { it.id == id } }
            val profile = publishContextService.loadForDraft(null)
            val audienceOptions = personas.draftPersonaOptions(profile)
            // Assembled for XIAOHONGSHU with the user's selection kept. Only its context, dates
            // and fallback order are used below.
            val assembledDraft = draftContextAssembler.assemble(
                payload.records,
                SocialPlatform.XIAOHONGSHU,
                true,
                personaSelection = SocialDraftContextAssembler.PersonaSelection(restoredDraftPersonaId),
            )
            val restoredDraftExtras = captionHistoryStore.loadDraftSessionExtras(currentDraftId)
            val restoredUseWeatherInCopy = restoredDraftExtras?.useWeatherInCopy
                ?: draftWeatherPreferences.useWeatherInCopy()
            // An empty saved order falls back to the assembled draft's order.
            val resumeOrderedRefs = payload.orderedRefs.ifEmpty { assembledDraft.orderedRefs }
            val collapsedGroupsJson = if (restoredDraftExtras != null) {
                captionHistoryStore.fetchSession(currentDraftId)?.collapsedGroupsJson
            } else {
                null
            }
            // Only the first part of the restored result, the groups, is kept.
            val (restoredGroups) = DraftCollapsedGroupsPersistence.restored(
                raw = collapsedGroupsJson,
                orderedRefs = resumeOrderedRefs,
            )
            _state.update {
                it.copy(
                    records = payload.records,
                    orderedRefs = resumeOrderedRefs,
                    captionContext = assembledDraft.context,
                    modificationDatesByRef = assembledDraft.modificationDatesByRef,
                    personaOptions = audienceOptions,
                    selectedPersonaId = restoredDraftPersonaId,
                    previewChannel = DraftPreviewChannel.LONGFORM,
                    collapsedGroups = restoredGroups.associate { group -> group.keptRef to group.foldedRefs },
                    draftPoolPinnedRefs = restoredDraftExtras?.draftPoolPinnedRefs ?: emptySet(),
                    useWeatherInCopy = restoredUseWeatherInCopy,
                    useMultiPlace = restoredDraftExtras?.useMultiPlace ?: false,
                    restaurantShopName = restoredDraftExtras?.placeLabel ?: "",
                    keyFactTemplateId = audienceOptions
                        .firstOrNull { option -> option.personaId == restoredDraftPersonaId }
                        ?.sourceTemplateId,
                    channelSuggestion = DraftChannelSuggestPolicy.Suggestion.None,
                )
            }
            // Registers the session in the caption history under the longform channel, with the
            // resumed order and persona.
            captionHistoryStore.ensureSession(
                sessionId = currentDraftId,
                orderedRefs = resumeOrderedRefs,
                personaId = restoredDraftPersonaId,
                previewChannel = DraftPreviewChannel.LONGFORM,
            )
            currentSocialDraftStore.setCurrent(
                draftId = currentDraftId,
                photoCount = resumeOrderedRefs.size,
            )
            // persistLongformLocalBinding reads orderedRefs and records from the state. It must
            // follow the update above so that it stores the resumed order and its pHashes.
            persistLongformLocalBinding(
                draftToken = bindToken,
                articleStyle = payload.articleStyle,
                topic = payload.loadedDraft.title,
                targetTextLength = payload.loadedDraft.targetTextLength,
                supplementaryValues = payload.supplementaryValues,
            )
            // Does nothing unless a memoir record is stored for this token. When one is, the draft
            // switches to the memoir genre and gets a photo cap.
            loadMemoirDraftContext(bindToken)
            refreshPlaceSection()
            refreshWeatherEnvironment()
        }
    }

    // Under the trimmed draft token, saves the photo order, the pHash list, the caption session id
    // and the editor preferences; a null or blank token saves nothing. Example: refs [12, 40] with
    // only 12 among the records store [pHash of 12, empty], so both lists line up by index.
    fun persistLongformLocalBinding(
        draftToken: String?,
        articleStyle: LongformArticleStyle,
        topic: String,
        targetTextLength: Int,
        supplementaryValues: List<KeyFactValue>,
    ) {
        val token = draftToken?.trim().orEmpty()
        if (token.isEmpty()) return
        val orderedRefs = _state.value.orderedRefs
        localBindingStore.save(token, orderedRefs)
        val refsByKey = _state.value.records.associateBy { it.mediaId.toString() }
        // One pHash per ordered ref; refs without a matching record get an empty string.
        localBindingStore.savePhashes(
            token,
            orderedRefs.map { refsByKey[it]?.pHash.orEmpty() },
        )
        localBindingStore.saveCaptionSessionId(token, currentDraftId)
        editorPrefsStore.save(token, articleStyle, topic, targetTextLength, supplementaryValues)
    }

    // Applies a cached longform variant to the server draft and refreshes the preview. It needs a
    // preview snapshot with a non-blank token. It fetches the draft, lets the orchestrator apply
    // the variant at the draft's own target length, records the selection in the variant cache,
    // and pushes a new snapshot to the draft view model. An ArticleDraftError becomes a notice and
    // any other exception a transport-error toast. Only success notifies the lifecycle bus.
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
                // Gives the client a way to renew its token: restore the session, then read the
                // stored access token.
                articleDraftClient.tokenRefresher = { refreshArticleDraftToken() }
                val detail = articleDraftClient.fetchDraftPublic(token)
                val updated = longformOrchestrator.applyVariant(detail, variant, detail.targetTextLength)
                // The variant list stored for the updated token wins. The list in the draft view
                // model is used only when the store has none.
                val cachedVariants =
                    variantCacheStore.load(updated.token)?.generateVariants
                        ?: draftViewModel.uiState.value.longformCachedVariants
                variantCacheStore.updateSelection(updated, cachedVariants, variant.id)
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
                // Setting a notice clears any toast, so only one message shows.
                _state.update {
                    it.copy(
                        entryNotice = LongformArticleCopy.variantAppliedNotice(variant.label),
                        entryToastRes = null,
                    )
                }
                lifecycleBus.notifyChanged()
            } catch (error: ArticleDraftError) {
                _state.update {
                    it.copy(entryNotice = error.notice(), entryToastRes = null)
                }
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        entryNotice = null,
                        entryToastRes = LongformArticleCopy.errorTransportRes(),
                    )
                }
            }
        }
    }

    // Returns the current draft id, which is never null here despite the nullable return type.
    fun sessionId(): String? = currentDraftId

    // Restores the session, then returns the stored access token or an empty string.
    private suspend fun refreshArticleDraftToken(): String {
        repository.restoreSession()
        return tokenStore.getAccessToken().orEmpty()
    }

    // Loads the stored caption batches of the current draft id and hands them to the draft view
    // model. It therefore belongs after a resume has set that id.
    suspend fun restoreCaptionHistoryBatches(
        draftViewModel: SocialDraftViewModel,
    ) {
        val batches =
            captionHistoryStore.restoreV2Batches(
                currentDraftId,
            )
        draftViewModel.restorePersistedBatches(batches)
    }

    // Wraps the selected persona id, null for the default option, in the form the assembler
    // expects.
    internal fun personaSelection(): SocialDraftContextAssembler.PersonaSelection =
        SocialDraftContextAssembler.PersonaSelection(_state.value.selectedPersonaId)

    /**
     * Switches the active persona, migrates the key-fact values into the persona's template and
     * clears the product selection. When photos are loaded, the caption context is rebuilt for
     * the new persona.
     */
    fun switchPersona(optionId: String, draftViewModel: SocialDraftViewModel) {
        // Maps the option id to a persona id. If it equals the current selection, the method
        // returns without any change.
        val selectedPersonaId = SocialDraftPersonaOption.personaId(optionId)
        val snapshot = _state.value
        if (selectedPersonaId == snapshot.selectedPersonaId) return

        val selectedOption = snapshot.personaOptions.firstOrNull { option ->
            option.personaId == selectedPersonaId
        }
        val targetTemplateId = selectedOption?.sourceTemplateId
        // Key-fact values move from the old option's template to the new one before the state
        // changes.
        val migratedFacts = KeyFactSpec.migratedValues(
            values = snapshot.keyFactValuesById.map { (id, value) -> KeyFactValue(id = id, value = value) },
            fromTemplateId = snapshot.keyFactTemplateId,
            toTemplateId = targetTemplateId,
        )
        // Product picks, the hero, per-photo product marks and the recognition banner are reset
        // along with the persona.
        _state.update { state ->
            state.copy(
                selectedPersonaId = selectedPersonaId,
                selectedProductNames = emptySet(),
                heroProductName = null,
                sessionProductByRef = emptyMap(),
                productRecognitionBanner = null,
                keyFactValuesById = migratedFacts.associate { fact -> fact.id to fact.value },
                keyFactTemplateId = targetTemplateId,
            )
        }
        // The context is rebuilt only when both records and order are present. With no photos, the
        // scene is synced from the current context right away.
        if (snapshot.records.isNotEmpty() && snapshot.orderedRefs.isNotEmpty()) {
            viewModelScope.launch {
                val rebuilt = draftContextAssembler.rebuildContext(
                    records = snapshot.records,
                    orderedRefs = snapshot.orderedRefs,
                    platform = draftViewModel.uiState.value.platform,
                    personaSelection = SocialDraftContextAssembler.PersonaSelection(personaId = selectedPersonaId),
                )
                _state.update { state ->
                    state.copy(
                        captionContext = rebuilt.context.copy(
                            selectedProductNames = emptySet(),
                            heroProductName = null,
                        ),
                        modificationDatesByRef = rebuilt.modificationDatesByRef,
                    )
                }
                draftViewModel.syncPersonaWritingStyle(
                    archetype = rebuilt.context.captionArchetype,
                    detailLevel = rebuilt.context.detailLevel,
                )
                // Runs after the context update so the scene gets the new context's self-present
                // flag.
                syncDraftPersonaScene(draftViewModel)
            }
        } else {
            syncDraftPersonaScene(draftViewModel)
        }
    }

    /** Switches persona by the option's source template ID. */
    fun switchToTemplatePersona(templateId: String, draftViewModel: SocialDraftViewModel) {
        // The first option whose source template id matches wins. No match leaves the persona
        // unchanged.
        val option = _state.value.personaOptions.firstOrNull { candidate ->
            candidate.sourceTemplateId == templateId
        } ?: return
        switchPersona(option.id, draftViewModel)
    }

    /** Toggles a product in the multi-select set. Toggling off a hero clears the hero. */
    fun toggleProduct(name: String) {
        _state.update { state ->
            val nextSelected = state.selectedProductNames.toMutableSet()
            var nextHero = state.heroProductName
            if (name in nextSelected) {
                nextSelected.remove(name)
                if (nextHero == name) nextHero = null
            } else {
                nextSelected.add(name)
            }
            // The selection is mirrored into captionContext so generation sees the same products.
            // Example: selected {A, B} with hero A; toggling A gives {B} and no hero, and toggling
            // C then gives {B, C}.
            val nextContext = state.captionContext.copy(
                selectedProductNames = nextSelected,
                heroProductName = nextHero,
            )
            state.copy(
                selectedProductNames = nextSelected,
                heroProductName = nextHero,
                captionContext = nextContext,
            )
        }
    }

    /** Marks a product as the current hero and selects it. Toggling the same hero off clears it. */
    fun toggleHero(name: String) {
        _state.update { state ->
            val nextHero = if (state.heroProductName == name) null else name
            // The name is always added, so clearing a hero keeps it selected. Example: hero A,
            // selected {B}; toggleHero(A) gives hero null and selected {A, B}.
            val nextSelected = state.selectedProductNames + name
            val nextContext = state.captionContext.copy(
                selectedProductNames = nextSelected,
                heroProductName = nextHero,
            )
            state.copy(
                selectedProductNames = nextSelected,
                heroProductName = nextHero,
                captionContext = nextContext,
            )
        }
    }

    /** Saves a shop card for the selected persona and reloads the persona options once it is stored. */
    fun saveShopCard(card: ShopCard, draftViewModel: SocialDraftViewModel) {
        // The default option has no persona id, so nothing is saved while it is selected.
        val personaId = _state.value.selectedPersonaId ?: return
        viewModelScope.launch {
            // The save runs on the IO dispatcher; persona options reload only when it reports
            // success.
            val saved = withContext(Dispatchers.IO) {
                saveShopCardSaved(this@SocialDraftEntryViewModel, personaId, card)
            }
            if (saved) {
                reloadPersonaOptionsAndContext(draftViewModel)
            }
        }
    }

    // Recognizes products in the current photos and opens the review sheet when any photo has a
    // match.
    fun runProductRecognition() {
        val snapshot = _state.value
        // A run already in progress or an empty photo list ends here. The flag set next blocks
        // overlapping runs and hides any old banner.
        if (snapshot.isRecognizingProducts || snapshot.orderedRefs.isEmpty()) return
        _state.update { it.copy(isRecognizingProducts = true, productRecognitionBanner = null) }

        viewModelScope.launch {
            // The recognition helper gets the state captured before the launch. Its result splits
            // into per-photo results and the shop cards offered.
            val results = withContext(Dispatchers.IO) {
                runProductRecognitionResults(this@SocialDraftEntryViewModel, snapshot)
            }
            val (photoResults, shopCards) = results
            val current = _state.value
            // The selection changed while recognition was running; these results
            // no longer describe the photos on screen, so drop them.
            if (current.orderedRefs != snapshot.orderedRefs) {
                _state.update { it.copy(isRecognizingProducts = false) }
                return@launch
            }
            // Only photos with at least one match count toward opening the review, but the sheet
            // receives every photo result. Example: three photos with a match on one of them open
            // the sheet with all three results.
            val matchedResults = photoResults.filter { it.matches.isNotEmpty() }
            if (matchedResults.isEmpty()) {
                _state.update {
                    it.copy(
                        isRecognizingProducts = false,
                        productRecognitionBanner = ProductRecognitionBanner.NoneFound,
                    )
                }
            } else {
                _state.update {
                    it.copy(
                        isRecognizingProducts = false,
                        showProductRecognitionReview = true,
                        productRecognitionResults = photoResults,
                        productRecognitionProducts = shopCards,
                    )
                }
            }
        }
    }

    /** Closes the recognition review sheet without writing anything. */
    fun dismissProductRecognitionReview() {
        _state.update { it.copy(showProductRecognitionReview = false) }
    }

    /**
     * Applies the confirmed recognition bindings to the photos, shows how many were applied
     * and closes the review sheet.
     */
    fun applyProductRecognitionSession(
        bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>,
    ) {
        // An empty binding list returns at once and leaves the review sheet open.
        if (bindings.isEmpty()) return

        applySessionMarking(bindings)
        _state.update {
            it.copy(
                productRecognitionBanner = ProductRecognitionBanner.SessionApplied(bindings.size),
                showProductRecognitionReview = false,
            )
        }
    }

    // Marks the confirmed bindings in session state at once, then writes them into persona data on
    // the IO dispatcher and picks a banner from the counts. Example: 2 applied gives Backfilled
    // with the product names joined. 0 applied with 3 already bound and none at capacity gives
    // AlreadyBound. Any photo skipped at capacity gives Skipped.
    fun applyProductRecognitionBackfill(
        bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>,
        draftViewModel: SocialDraftViewModel
    ) {
        if (bindings.isEmpty()) return
        applySessionMarking(bindings)
        // IO thread：DB 读写 需在 coroutine 中执行
        viewModelScope.launch {
            // Read inside the coroutine after the session marking above has been written, so the
            // helper sees the new marks.
            val snapshot = _state.value
            val result = withContext(Dispatchers.IO) {
                applyProductRecognitionBackfillResult(this@SocialDraftEntryViewModel, snapshot, bindings)
            }
            val banner = when {
                result.appliedCount > 0 -> ProductRecognitionBanner.Backfilled(
                    count = result.appliedCount,
                    names = result.appliedProductNames.joinToString("、")
                )
                result.skippedAlreadyBoundCount > 0 && result.skippedAtCapacityCount == 0 ->
                    ProductRecognitionBanner.AlreadyBound
                else -> ProductRecognitionBanner.Skipped
            }
            // The selection from the backfill result replaces the one built by the session
            // marking.
            _state.update { current ->
                current.copy(
                    selectedProductNames = result.selected,
                    captionContext = current.captionContext.copy(selectedProductNames = result.selected),
                    productRecognitionBanner = banner,
                    showProductRecognitionReview = false
                )
            }
            // Afterwards, persona options are reloaded and the context is rebuilt with the
            // selection just stored.
            reloadPersonaOptionsAndContext(draftViewModel)
        }
    }

    // Rewrites per-photo product marks for one confirmed batch; selected product names only grow
    // here. Example: last results for refs 1, 2 and 3, marks {1: A, 5: C} and bindings [2: B] end
    // with marks {5: C, 2: B}, and B is added to the selection.
    private fun applySessionMarking(bindings: List<ProductRecognitionPrefill.ConfirmedPhotoBinding>) {
        _state.update { current ->
            val marking = current.sessionProductByRef.toMutableMap()
            val selectedFromSession = current.selectedProductNames.toMutableSet()
            // 清除本批涉及 ref 的旧标记
            current.productRecognitionResults.map { it.ref }.forEach { marking.remove(it) }
            // 写入本批识别结果
            bindings.forEach { binding ->
                marking[binding.ref] = binding.productName
                selectedFromSession.add(binding.productName)
            }
            val updatedCaptionContext = current.captionContext.copy(
                selectedProductNames = selectedFromSession
            )
            current.copy(
                captionContext = updatedCaptionContext,
                selectedProductNames = selectedFromSession,
                sessionProductByRef = marking
            )
        }
    }

    // Reloads persona options from the database and the default profile. It then rebuilds the
    // caption context for the current photos and keeps the user's product picks in it.
    fun reloadPersonaOptionsAndContext(draftViewModel: SocialDraftViewModel) {
        viewModelScope.launch {
            val personas = database.stylePersonaDao().getAll()
            val publishContext = publishContextService.loadForDraft(null)
            _state.update { current ->
                current.copy(
                    personaOptions = personas.draftPersonaOptions(publishContext)
                )
            }
            // Read after the options update, so the rebuild below uses the latest records, order
            // and persona.
            val current = _state.value
            // 空集短路：无照片时无数据可重建
            if (current.records.isEmpty() || current.orderedRefs.isEmpty()) {
                syncDraftPersonaScene(draftViewModel)
                return@launch
            }
            val draft = draftContextAssembler.rebuildContext(
                records = current.records,
                orderedRefs = current.orderedRefs,
                platform = draftViewModel.uiState.value.platform,
                personaSelection = SocialDraftContextAssembler.PersonaSelection(current.selectedPersonaId)
            )
            _state.update {
                it.copy(
                    captionContext = draft.context.copy(
                        selectedProductNames = current.selectedProductNames,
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

    // Tells the draft view model which persona scene is active. A null selected id matches the
    // first, default option, because that option's persona id is null. With no match at all, the
    // label becomes empty and the template id null.
    private fun syncDraftPersonaScene(draftViewModel: SocialDraftViewModel) {
        val snapshot = _state.value
        val selectedPersona = snapshot.personaOptions.firstOrNull { it.personaId == snapshot.selectedPersonaId }
        draftViewModel.setPersonaScene(
            templateId = selectedPersona?.sourceTemplateId,
            label = selectedPersona?.label.orEmpty(),
            selfPresent = snapshot.captionContext.selfPresentInSelection
        )
    }

    // Asks the upload gate whether a consent preview is needed for photos waiting on vision
    // analysis. It passes the current order, the modification dates, the default cache bucket and
    // the stored consent flag.
    fun needsVisionConsent(pendingVLRefs: Set<String>): Boolean {
        val current = _state.value
        return visionUploadGate.needsConsentPreview(
            pendingVLRefs = pendingVLRefs,
            orderedRefs = current.orderedRefs,
            assetModificationDatesByRef = current.modificationDatesByRef,
            cacheBucket = "default",
            consentGranted = visionConsentStore.isGranted()
        )
    }

    // Stores consent; later needsVisionConsent calls pass the granted flag to the gate.
    fun grantVisionConsent() {
        visionConsentStore.grant()
    }

    // Returns the photos the gate would upload as representatives, under the same default cache
    // bucket as needsVisionConsent.
    fun visionPreviewRefs(pendingVLRefs: Set<String>): List<String> {
        val current = _state.value
        return visionUploadGate.representativeRefsForUpload(
            pendingVLRefs = pendingVLRefs,
            orderedRefs = current.orderedRefs,
            assetModificationDatesByRef = current.modificationDatesByRef,
            cacheBucket = "default"
        )
    }

    // Moves a dragged photo before another, within or across the publishing line and the draft
    // pool. Each branch below asks a policy for the new order, and a null answer from any of them
    // leaves the state unchanged. The move pushes no undo snapshot.
    fun moveOrderedRef(from: String, before: String, platform: SocialPlatform) {
        val snap = _state.value
        if (from == before) return
        val channel = snap.previewChannel
        // Folded photos are the members hidden inside collapsed groups; the policies need them to
        // place photos in zones.
        val folded = foldedRefsSet()
        val pins = snap.draftPoolPinnedRefs
        var groups = snap.collapsedGroups.map { SimilarPhotoGrouper.Group(it.key, it.value) }
        val draggedRef = from
        val draggedFolded = folded.contains(draggedRef)
        // A folded photo is unfolded out of its group before it moves.
        if (draggedFolded) {
            groups = DraftCollapsedUnfoldPolicy.unfolding(groups, setOf(draggedRef))
        }
        // The add-photo tile is a drop target outside the photo list. Dropping on it moves the
        // photo into the publishing line with no anchor photo.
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
        // Past this point, both refs must be in the current order.
        if (!snap.orderedRefs.contains(draggedRef) || !snap.orderedRefs.contains(before)) return
        val fromZone = DraftPreviewPhotoDismissPolicy.zone(draggedRef, snap.orderedRefs, channel, folded, pins)
        val beforeZone = DraftPreviewPhotoDismissPolicy.zone(before, snap.orderedRefs, channel, folded, pins)
        // Same zone: a plain reorder with pins kept. Draft pool into publishing: the add policy
        // places the photo before the target and may change the pins. Any other pair, such as
        // publishing into the draft pool, reorders before the target and adjusts the pins for the
        // zone the photo left.
        val (nextRefs, nextPins) = when {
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
        // Commits with the groups as they stand after any unfolding, so a dragged photo no longer
        // sits folded under its old group.
        applyPhotoPoolSnapshot(nextRefs, groups, nextPins, platform)
    }

    /** 發布線剩餘可補位張數（已達上限時為 0）。 */
    fun remainingPhotoSlots(platform: SocialPlatform): Int {
        val snap = _state.value
        // The cap comes first from a memoir plan, then from the channel's publish count, then from
        // the shared maximum. Example: cap 9 with 11 photos gives 0, not -2.
        val cap = snap.memoirPhotoCap
            ?: DraftPreviewPublishLine.publishCount(snap.previewChannel)
            ?: DraftPreviewPhotoPoolPolicy.sharedMaxImages
        return (cap - snap.orderedRefs.size).coerceAtLeast(0)
    }

    // Loads the memoir plans for a draft token and switches the draft to the memoir genre. A blank
    // token, or a token with no memoir record, leaves everything as it was.
    private suspend fun loadMemoirDraftContext(draftToken: String?) {
        val token = draftToken?.trim().orEmpty()
        if (token.isEmpty()) return
        val record = memoirStore.recordForDraftToken(token) ?: return
        // The pick plan takes the record id and its decoded years. It also takes the larger of the
        // record's stored ref count and the current photo count, plus the record's length preset
        // and photo cap. Example: 6 stored refs and 8 current photos give 8.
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
        // make can return null, which is why the state below falls back to the pick plan's
        // capacity.
        val photoPlan = MemoirDraftPhotoPlan.make(
            timeline = timeline,
            scopeYears = pickPlan.scopeYears,
            capacity = pickPlan.capacity,
            hiddenLocalIds = excluded,
        )
        memoirPickPlan = pickPlan
        memoirPhotoPlan = photoPlan
        // An unparsable or unknown length preset makes indexOf return -1, which is raised to 0,
        // the first preset.
        val lengthIndex = MemoirGenerationSpec.LENGTH_PRESETS.indexOf(record.lengthPreset.toIntOrNull())
            .coerceAtLeast(0)
        _state.update { current ->
            current.copy(
                draftGenre = ArticleDraftGenre.MEMOIR,
                memoirPhotoCap = photoPlan?.capacity ?: pickPlan.capacity,
                memoirChapterCount = photoPlan?.chapterCount,
                memoirLengthIndex = lengthIndex,
                memoirCanReplenish = photoPlan?.canReplenish(current.orderedRefs, memoirExcludedRefs) == true,
            )
        }
    }

    // Fills the photo list from the memoir plan, skipping excluded refs. The order is replaced
    // only when the result differs from the current one.
    fun replenishMemoirPhotos(platform: SocialPlatform) {
        val photoPlan = memoirPhotoPlan ?: return
        val refs = photoPlan.replenish(_state.value.orderedRefs, memoirExcludedRefs)
        if (refs != _state.value.orderedRefs) {
            replaceOrderedRefs(refs, platform)
        }
    }

    // Changes the memoir photo cap. It rebuilds the photo plan at the new capacity from the
    // timeline, with hidden media left out, and derives the new order from the old and new plans.
    // It couples the length preset to the cap, saves both as editing preferences, then replaces
    // the order. An unchanged cap or a null new plan does nothing.
    fun selectMemoirPhotoCap(cap: Int, platform: SocialPlatform) {
        val current = memoirPhotoPlan ?: return
        val pick = memoirPickPlan ?: return
        if (cap == current.capacity) return
        viewModelScope.launch {
            val timeline = memoirTimelineStore.loadPersisted()
            val hidden = withContext(Dispatchers.IO) {
                database.localAssetDao().getHiddenMediaIds().map { it.toString() }.toSet()
            }
            val plan = MemoirDraftPhotoPlan.make(
                timeline = timeline,
                scopeYears = pick.scopeYears,
                capacity = cap,
                hiddenLocalIds = hidden,
            ) ?: return@launch
            val refs = MemoirDraftPhotoPlan.refsAfterCapChange(
                _state.value.orderedRefs,
                memoirExcludedRefs,
                current,
                plan,
            )
            // Both plans are replaced before replaceOrderedRefs runs, so its replenish check uses
            // the new plan.
            memoirPhotoPlan = plan
            memoirPickPlan = pick.copy(capacity = cap)
            // The length index is adjusted for the new cap, starting from the current index, or 0
            // when none is set.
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
                    memoirChapterCount = plan.chapterCount,
                    memoirLengthIndex = lengthIndex,
                    memoirCanReplenish = plan.canReplenish(refs, memoirExcludedRefs),
                )
            }
            replaceOrderedRefs(refs, platform)
        }
    }

    // Sets the memoir length preset. An index outside the preset list is ignored, and the preset
    // is saved to the memoir record before the state changes.
    fun selectMemoirLengthIndex(index: Int) {
        val plan = memoirPickPlan ?: return
        val presets = MemoirGenerationSpec.LENGTH_PRESETS
        if (index !in presets.indices) return
        val chosen = presets[index]
        viewModelScope.launch {
            memoirStore.updateEditingPreferences(plan.recordId, lengthPreset = chosen.toString())
            _state.update { it.copy(memoirLengthIndex = index) }
        }
    }

    // Opens the memoir photo picker, with candidates from the current order plus timeline photos
    // in scope, sorted by capture time.
    fun openMemoirPhotoPicker() {
        val plan = memoirPickPlan ?: return
        viewModelScope.launch {
            val timeline = memoirTimelineStore.loadPersisted()
            val scopeYears = plan.scopeYears
            // Current refs first, then photos of timeline events in the plan's years (all years if none).
            val ordered = buildSet {
                addAll(_state.value.orderedRefs)
                for (event in timeline?.events.orEmpty()) {
                    // The event's year is taken from its start time in the device's default time
                    // zone.
                    val year = Calendar.getInstance().apply { timeInMillis = event.startDateMillis }
                        .get(Calendar.YEAR)
                    if (scopeYears.isNotEmpty() && year !in scopeYears) continue
                    addAll(event.photoRefs)
                }
            }.toList()
            // The set has already dropped duplicate refs, so each photo appears once in the
            // picker.
            val projections = memoirTimelineStore.thumbs(ordered)
            val items = ordered.map { ref ->
                val projection = projections[ref]
                MemoirGenerationPhotoItem(
                    ref,
                    projection,
                    projection?.dateTakenMillis ?: 0L
                )
            }.sortedBy { it.takenAtMillis }
            _state.update {
                it.copy(
                    showMemoirPhotoPicker = true,
                    memoirPickerCandidates = items
                )
            }
        }
    }

    fun dismissMemoirPhotoPicker() {
        _state.update {
            it.copy(
                showMemoirPhotoPicker = false
            )
        }
    }

    // Applies the picker result through the pick plan. Removed refs join the exclusion set, and
    // any ref the user picked again leaves it. Example: excluded {a}, removed {b} and a new order
    // containing a give excluded {b}.
    fun applyMemoirPhotoPicker(confirmed: List<String>, platform: SocialPlatform) {
        val plan = memoirPickPlan ?: return
        val result = plan.apply(_state.value.orderedRefs, confirmed)
        memoirExcludedRefs = (memoirExcludedRefs + result.removedRefs.toSet()) -
            result.orderedRefs.toSet()
        _state.update { it.copy(showMemoirPhotoPicker = false) }
        replaceOrderedRefs(result.orderedRefs, platform)
    }

    // Swaps in a new photo order in a coroutine. It loads the matching local assets on the IO
    // dispatcher, lines them up with the new refs, and reassembles the context against the order
    // read at the start of the coroutine. Refs with no stored asset are left out of records.
    private fun replaceOrderedRefs(refs: List<String>, platform: SocialPlatform) {
        viewModelScope.launch {
            val current = _state.value
            val assetsByRef = withContext(Dispatchers.IO) {
                database.localAssetDao().getAll()
                    .filter { it.mediaId.toString() in refs }
                    .associateBy { it.mediaId.toString() }
            }
            val orderedAssets = refs.mapNotNull { assetsByRef[it] }
            val modified = draftContextAssembler.reorderAssembled(
                records = orderedAssets,
                orderedRefs = refs,
                previousOrderedRefs = current.orderedRefs,
                previousContext = current.captionContext,
                platform = platform,
                personaSelection = personaSelection()
            )
            // Read after the assembly, so the replenish flag uses whichever plan is current by
            // then; with no plan the flag is false.
            val plan = memoirPhotoPlan
            _state.update {
                it.copy(
                    records = orderedAssets,
                    orderedRefs = modified.orderedRefs,
                    captionContext = modified.context,
                    modificationDatesByRef = modified.modificationDatesByRef,
                    memoirCanReplenish = plan != null &&
                        plan.canReplenish(modified.orderedRefs, memoirExcludedRefs)
                )
            }
        }
    }

    // Lists browsable local assets that are not already in the draft, loading them on the IO
    // dispatcher.
    suspend fun addPhotoCandidates(): List<LocalAssetEntity> {
        return withContext(Dispatchers.IO) {
            val existingRefs = _state.value.orderedRefs.toSet()
            SocialPublishCandidateAdapter.browsableRecords(database.localAssetDao().getAll())
                .filterNot { it.mediaId.toString() in existingRefs }
        }
    }

    // Appends picked assets that are not already in the draft, up to the remaining slots. Example:
    // 2 slots left and 5 new picks add only the first 2. No remaining slots, or no new picks,
    // change nothing.
    fun addPhotos(
        picked: List<LocalAssetEntity>,
        platform: SocialPlatform
    ) {
        val snapshot = _state.value
        val existing = snapshot.orderedRefs.toSet()
        val additions = picked
            .filter { it.mediaId.toString() !in existing }
            .take(remainingPhotoSlots(platform))
        if (additions.isEmpty()) return
        val newRecords = snapshot.records + additions
        val newRefs = snapshot.orderedRefs + additions.map { it.mediaId.toString() }
        rebuildAfterPhotoEdit(newRecords, newRefs, snapshot, platform)
    }

    fun removePhoto(ref: String, platform: SocialPlatform) {
        val snapshot = _state.value
        // The last remaining photo cannot be removed.
        if (snapshot.orderedRefs.size <= 1) return
        // In a memoir draft, the removed ref is excluded so that replenishing does not bring it
        // back.
        if (snapshot.draftGenre == ArticleDraftGenre.MEMOIR) {
            memoirExcludedRefs = memoirExcludedRefs + ref
        }
        val newRecords = snapshot.records.filterNot { it.mediaId.toString() == ref }
        val newRefs = snapshot.orderedRefs.filterNot { it == ref }
        // The dismiss policy decides how the draft-pool pins change once this photo is gone.
        rebuildAfterPhotoEdit(
            newRecords = newRecords,
            newRefs = newRefs,
            snapshot = snapshot,
            platform = platform,
            pinnedDraftPoolRefs = DraftPreviewPhotoDismissPolicy.pinnedRefsAfterRemoval(
                removedRef = ref,
                pinnedDraftPoolRefs = snapshot.draftPoolPinnedRefs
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
                pinnedDraftPoolRefs = snapshot.draftPoolPinnedRefs
            )
        ) {
            is DraftPreviewPhotoDismissPolicy.Action.DemoteToDraftPool -> {
                // Only demotion pushes an undo snapshot; a removal goes through removePhoto, which
                // pushes none.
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

    // Reassembles the context for the edited records and order against the pre-edit snapshot and
    // stores the result. It then saves the order and the encoded pins to the draft session in
    // history. Pins default to those of the snapshot.
    private fun rebuildAfterPhotoEdit(
        newRecords: List<LocalAssetEntity>,
        newRefs: List<String>,
        snapshot: SocialDraftEntryUiState,
        platform: SocialPlatform,
        pinnedDraftPoolRefs: Set<String> = snapshot.draftPoolPinnedRefs
    ) {
        viewModelScope.launch {
            val assembled = draftContextAssembler.reorderAssembled(
                records = newRecords,
                orderedRefs = newRefs,
                previousOrderedRefs = snapshot.orderedRefs,
                previousContext = snapshot.captionContext,
                platform = platform,
                personaSelection = personaSelection()
            )
            _state.update { state ->
                state.copy(
                    records = newRecords,
                    orderedRefs = assembled.orderedRefs,
                    captionContext = assembled.context,
                    modificationDatesByRef = assembled.modificationDatesByRef,
                    draftPoolPinnedRefs = pinnedDraftPoolRefs
                )
            }
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                orderedRefs = assembled.orderedRefs,
                draftPoolPinnedRefsRaw = captionHistoryStore.encodeStringSet(pinnedDraftPoolRefs)
            )
        }
    }

    // Connects the draft view model to this screen's state and services. Each provider reads
    // _state when it is called rather than when it is installed, so generation uses the photos,
    // persona and toggles current at that moment.
    fun wireDraftViewModel(draftViewModel: SocialDraftViewModel) {
        // The caption client renews its token by restoring the session and reading the stored
        // access token, or an empty string.
        captionClient.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken() ?: ""
        }
        syncBillingContext(draftViewModel)
        draftViewModel.syncPersonaWritingStyle(
            _state.value.captionContext.captionArchetype,
            _state.value.captionContext.detailLevel
        )
        syncDraftPersonaScene(draftViewModel)
        // Builds an enriched caption context and asks the caption service for variants. It first
        // waits on the weather gate, polling a fresh snapshot. It then adds persona prompt lines
        // in this order: shop card lines and the call to action for a commercial persona, a shop
        // name line when the key-fact template is unsupported, key-fact lines, the post highlight
        // line, and per-photo product lines.
        draftViewModel.variantsProvider = { platform, hint, options, refresh ->
            // Wait until the weather gate has a resolved context before generating
            val gateContext =
                weatherGateSnapshot()
            CaptionGenerationWeatherGate.awaitResolvedContext(gateContext, provider = {
                weatherGateSnapshot()
            })

            val s = _state.value
            val sp = s.selectedPersonaId
            val personaSourceId = s.personaOptions.find { it.personaId == sp }?.sourceTemplateId
            val productMode = PersonaProductMode.fromRaw(
                s.personaOptions.find { it.personaId == sp }?.productMode,
            )

            val personaLines = mutableListOf<String>()
            if (productMode == PersonaProductMode.COMMERCIAL) {
                // Only the first shop card of the selected persona is used; its trimmed call to
                // action is added when not blank.
                s.personaOptions.find { it.personaId == sp }?.shopCards?.firstOrNull()?.let { card ->
                    personaLines += card.promptLines()
                    card.ctaDefault.trim().takeIf(String::isNotBlank)?.let { personaLines += "- 行动引导：$it" }
                }
            }
            if (!KeyFactSpec.isSupported(personaSourceId)) {
                // The shop name line is added only when the persona's template has no key-fact
                // support and the trimmed name is not blank.
                s.restaurantShopName.trim().takeIf(String::isNotBlank)?.let { personaLines += "店名：$it" }
            }
            personaLines += KeyFactSpec.promptLines(
                s.keyFactValuesById.map { (id, value) -> KeyFactValue(id = id, value = value) },
                personaSourceId,
            )
            PostHighlightSpec.promptLine(draftViewModel.uiState.value.postHighlight)?.let { personaLines += it }
            personaLines += ProductSessionAssignment.promptLines(s.orderedRefs, s.sessionProductByRef)
            val personaHook = personaLines.toList()

            // Enrich context with persona lines, style overrides, weather and products
            val enriched = s.captionContext.copy(
                generationOptions = options,
                publishContextLines = s.captionContext.publishContextLines + personaHook,
                captionArchetype = options.archetypeOverride ?: s.captionContext.captionArchetype,
                detailLevel = options.detailLevelOverride ?: s.captionContext.detailLevel,
                environment = if (s.useWeatherInCopy) cachedEnvironment else null,
                reviewType = batchReviewType,
                products = s.captionContext.products.takeIf { it.isNotEmpty() }
                    ?: s.personaOptions.find { it.personaId == sp }?.products
                    ?: emptyList(),
                selectedProductNames = s.selectedProductNames,
                heroProductName = s.heroProductName,
            )
            val accessToken = tokenStore.getAccessToken() ?: ""
            val creditEstimate = draftViewModel.currentCreditEstimate()
            // The entry state keeps no assembled scenario, so variants are asked for as daily posts.
            captionService.generateVariants(
                platform,
                SocialPublishScenario.DAILY,
                hint,
                enriched,
                accessToken,
                s.orderedRefs,
                s.modificationDatesByRef,
                pendingVLRefs = draftViewModel.uiState.value.pendingVLRefs,
                billingEstimate = creditEstimate,
                antiRepeat = draftViewModel.antiRepeatPayload(),
                allowCloudVisionUpload = refresh,
            )
        }
        // Restores the session before reading the token, then fetches a quota snapshot with it.
        draftViewModel.quotaProvider = {
            repository.restoreSession()
            val token = tokenStore.getAccessToken() ?: ""
            captionClient.fetchQuotaSnapshot(token)
        }
        // Returns the unenriched caption context of the moment.
        draftViewModel.fallbackContextProvider = { _state.value.captionContext }
        // Waits on the same weather gate as variant generation. It then matches quotes against the
        // plain caption context, without the persona lines added for variants.
        draftViewModel.quoteMatchProvider = { allowCloudVisionUpload, sessionKey ->
            val gateContext = weatherGateSnapshot()
            CaptionGenerationWeatherGate.awaitResolvedContext(gateContext, provider = {
                weatherGateSnapshot()
            })
            val s = _state.value
            val token = tokenStore.getAccessToken() ?: ""
            captionService.generateQuoteMatches(
                topic = draftViewModel.uiState.value.topic,
                orderedRefs = s.orderedRefs,
                assetModificationDatesByRef = s.modificationDatesByRef,
                context = s.captionContext,
                pendingVLRefs = draftViewModel.uiState.value.pendingVLRefs,
                cacheBucket = draftViewModel.uiState.value.billingCacheBucket,
                token = token,
                allowCloudVisionUpload = allowCloudVisionUpload,
                sessionKey = sessionKey,
            )
        }
        // Refreshes quotes without waiting on the weather gate and passes the current context's
        // persona prompt.
        draftViewModel.quoteMatchRefreshProvider = { query, moodTags, photoContext, shownQuoteIds, chargeCredits, sessionKey ->
            val token = tokenStore.getAccessToken() ?: ""
            captionService.refreshQuoteMatches(
                query = query,
                moodTags = moodTags,
                photoContext = photoContext,
                excludeIDs = shownQuoteIds,
                token = token,
                chargeCredits = chargeCredits,
                sessionKey = sessionKey,
                personaPrompt = _state.value.captionContext.personaPrompt,
            )
        }
        // Both callbacks start their own coroutine in this view model's scope, so the draft view
        // model does not wait for adoption or batch appending to finish.
        draftViewModel.quoteMatchAdoptProvider = { quoteId -> viewModelScope.launch { adoptQuoteToken(quoteId) } }
        draftViewModel.onGenerationBatchPersisted = { entry, index ->
            viewModelScope.launch { appendCaptionBatch(index, entry) }
        }
    }

    // Gives the draft view model the photo order, modification dates and the default cache bucket
    // for credit estimates. These reflect the state at call time, so reassemble calls it again
    // after changing the order.
    fun syncBillingContext(draftViewModel: SocialDraftViewModel) {
        val s = _state.value
        draftViewModel.configureBillingContext(
            s.orderedRefs,
            s.modificationDatesByRef,
            "default",
        )
    }

    // Runs a full assembly of the current records for a platform, replacing order, context and
    // dates, then resyncs billing and writing style. With no records nothing happens.
    fun reassemble(
        platform: SocialPlatform,
        draftViewModel: SocialDraftViewModel,
    ) {
        val s = _state.value
        if (s.records.isEmpty()) return
        viewModelScope.launch {
            val refreshed = draftContextAssembler.assemble(
                records = s.records,
                platform = platform,
                preserveUserSelection = true,
                personaSelection = personaSelection(),
            )
            _state.update { it.copy(
                orderedRefs = refreshed.orderedRefs,
                captionContext = refreshed.context,
                modificationDatesByRef = refreshed.modificationDatesByRef,
            ) }
            syncBillingContext(draftViewModel)
            draftViewModel.syncPersonaWritingStyle(
                archetype = refreshed.context.captionArchetype,
                detailLevel = refreshed.context.detailLevel,
            )
        }
    }

    // Hands the ordered photos and caption to the platform router. The delivering flag is set
    // first. A thrown error ends with the flag cleared and the error stored.
    fun deliver(
        platform: SocialPlatform,
        caption: SocialDeliverCaption,
        sharingContext: android.content.Context,
    ) {
        viewModelScope.launch {
            _state.update { it.copy(isDelivering = true, deliverError = null) }
            val result = runCatching {
                deliverRouter.deliver(
                    platform = platform,
                    orderedLocalIds = _state.value.orderedRefs,
                    caption = caption,
                    sharingContext = sharingContext,
                )
            }
            result
                .onSuccess { outcome ->
                    val deliverySucceeded = outcome.deliveredAssetLocalIds.isNotEmpty()
                    // An outcome with no delivered assets is not treated as success.
                    if (deliverySucceeded) {
                        // Records are written only when at least one asset was actually delivered.
                        val selectedRefs = _state.value.orderedRefs
                        val captionBody = caption.body
                        val selectedPersonaId = _state.value.selectedPersonaId
                        // Both history writes use the current draft and batch ids. The aftermath
                        // comes after them because it may replace those ids.
                        deliverRecordWriter.writePerAssetRecords(
                            platform = platform,
                            orderedLocalIds = selectedRefs,
                            caption = captionBody,
                            draftId = currentDraftId,
                            batchId = currentBatchId,
                            personaId = selectedPersonaId,
                        )
                        captionHistoryStore.markDelivered(
                            sessionId = currentDraftId,
                            platform = platform,
                            finalCaption = captionBody,
                            orderedRefs = _state.value.orderedRefs,
                            deliverBatchId = currentBatchId,
                            personaId = _state.value.selectedPersonaId,
                        )
                        applyDeliverSuccessAftermath()
                    }
                    // The checklist shows after every outcome the router returned, even one with
                    // nothing delivered.
                    _state.update {
                        it.copy(
                            isDelivering = false,
                            deliverSucceeded = deliverySucceeded,
                            deliverOutcome = outcome,
                            showDeliverChecklist = true,
                            deliverError = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(isDelivering = false, deliverSucceeded = false, deliverError = throwable)
                    }
                }
        }
    }

    fun clearDeliverError() {
        _state.update { it.copy(deliverError = null) }
    }

    /** Resets the in-flight delivery flag. */
    fun cancelDeliver() {
        _state.update { it.copy(isDelivering = false) }
    }

    fun dismissChecklist() {
        _state.update { it.copy(showDeliverChecklist = false) }
    }

    // After a successful delivery, either start a fresh caption session or release the
    // current-draft pointer, as the lifecycle policy decides.
    private fun applyDeliverSuccessAftermath() {
        if (SocialDraftLifecyclePolicy.shouldStartNewSessionAfterDeliverSuccess()) {
            viewModelScope.launch {
                startNewCaptionSessionAfterDeliver(_state.value.orderedRefs)
            }
            return
        }
        // The current-draft pointer is cleared only when the policy accepts this draft id against
        // the store's current id for a successful delivery.
        if (SocialDraftLifecyclePolicy.shouldClearCurrentPointer(
                SocialDraftLifecycleAction.DELIVER_SUCCESS,
                currentDraftId,
                currentSocialDraftStore.currentDraftId.value,
            )
        ) {
            currentSocialDraftStore.clearCurrent()
        }
    }

    // Starts a timeline photo-pick handoff for this draft and returns the search target the policy
    // derives. The policy uses the confirmed place label, the key-fact template, each photo's time
    // and location, and digest keywords. Example: a digest with subject affinity 'cat' and an
    // empty scene summary gives the keyword 'cat'; one with both fields empty adds none.
    fun requestTimelineSupplementSearch(): SocialDraftSupplementSearchTarget {
        val s = _state.value
        currentSocialDraftStore.beginTimelinePhotoPickHandoff(currentDraftId, s.orderedRefs.size)
        val digestKeywords = s.captionContext.digests.mapNotNull { d ->
            listOf(d.subjectAffinity, d.sceneSummary)
                .filter(String::isNotEmpty)
                .joinToString(" ")
                .ifEmpty { null }
        }
        return SocialDraftSupplementSearchPolicy.resolve(
            confirmedPlaceLabel = s.restaurantShopName,
            sourceTemplateId = s.keyFactTemplateId,
            records = s.records.map { r ->
                SocialDraftSupplementSearchRecord(
                    dateTakenMillis = r.dateTakenMillis,
                    latitude = r.latitude,
                    longitude = r.longitude,
                )
            },
            digestLabels = digestKeywords,
        )
    }

    /** records 中 ref 对应条目的 Uri；ref 无效、未找到或解析失败时返回 null。 */
    fun imageUriForRef(ref: String): Uri? {
        // A ref that is not a number, such as abc, returns null before the records are searched.
        val mediaId = ref.toLongOrNull() ?: return null
        return _state.value.records.firstOrNull { it.mediaId == mediaId }?.uri?.let { u ->
            runCatching { Uri.parse(u) }.getOrNull()
        }
    }

    /** 投递完成后以新的 draftId/batchId 开始新会话。 */
    private suspend fun startNewCaptionSessionAfterDeliver(orderedRefs: List<String>) {
        currentDraftId = UUID.randomUUID().toString()
        currentBatchId = UUID.randomUUID().toString()
        // The new session gets the delivered photo order and persona but no preview channel.
        captionHistoryStore.ensureSession(
            sessionId = currentDraftId,
            orderedRefs = orderedRefs,
            personaId = _state.value.selectedPersonaId,
        )
    }

    fun copyTitle(caption: SocialDeliverCaption, platform: SocialPlatform): Boolean =
        pasteboard.copy(SocialDeliverPasteboard.CopyKind.TITLE, caption, platform)

    // Only a successful body copy publishes the copied text to history, using the pasteboard text
    // for the platform.
    fun copyBody(caption: SocialDeliverCaption, platform: SocialPlatform): Boolean {
        val ok = pasteboard.copy(SocialDeliverPasteboard.CopyKind.BODY, caption, platform)
        if (ok) {
            viewModelScope.launch {
                copyPublishService.publishOnBodyCopy(
                    sessionId = currentDraftId,
                    platform = platform,
                    caption = caption.defaultPasteboardText(platform),
                    orderedRefs = _state.value.orderedRefs,
                    personaId = _state.value.selectedPersonaId,
                )
            }
        }
        return ok
    }

    fun copyHashtags(hashtags: List<String>): Boolean = pasteboard.copyHashtags(hashtags)

    fun openTargetApp(platform: SocialPlatform, context: Context): Boolean =
        SocialTargetAppLauncher.open(context, platform)

    // Combines the toggle and load state from the UI state with the eligibility field, which lives
    // outside the state flow.
    internal fun weatherGateSnapshot(): WeatherGateSnapshot {
        val s = _state.value
        return WeatherGateSnapshot(
            s.useWeatherInCopy,
            weatherContextEligible,
            s.weatherLoadState,
        )
    }

    fun poiAnchorCoordinates(): Pair<Double?, Double?> {
        // environmentAnchor also rewrites weatherContextEligible as a side effect.
        val anchor = environmentAnchor()
        return anchor?.latitude to anchor?.longitude
    }

    // Collects the hidden members of all collapsed groups; the kept photo of each group is not
    // included. Example: {a: [b, c]} gives {b, c}.
    private fun foldedRefsSet(): Set<String> = _state.value.collapsedGroups.values.flatten().toSet()

    /** push 当前 orderedRefs/分组/托底 pin + undoStack.canUndo。 */
    private fun pushPhotoPoolUndo() {
        val s = _state.value
        photoPoolUndoStack.push(
            orderedRefs = s.orderedRefs,
            collapsedGroups = s.collapsedGroups.entries.map { SimilarPhotoGrouper.Group(it.key, it.value) },
            pinnedDraftPoolRefs = s.draftPoolPinnedRefs,
        )
        // canUndo is read after the push, so the flag turns true once a snapshot exists.
        _state.update { it.copy(canUndoPhotoPool = photoPoolUndoStack.canUndo) }
    }

    /** 将照片池快照（顺序、分组、pin）恢复到 state。 */
    internal fun applyPhotoPoolSnapshot(
        orderedRefs: List<String>,
        collapsedGroups: List<SimilarPhotoGrouper.Group>,
        pinnedDraftPoolRefs: Set<String>,
        platform: SocialPlatform,
    ) {
        // The copy is built from the state read before the launch and assigned directly, not
        // through update. Order, groups and pins change, while records and captionContext stay as
        // they were, and nothing is written to history.
        val value = _state.value
        viewModelScope.launch {
            _state.value = value.copy(
                orderedRefs = orderedRefs,
                collapsedGroups = collapsedGroups.associate { it.keptRef to it.foldedRefs },
                draftPoolPinnedRefs = pinnedDraftPoolRefs,
            )
        }
    }

    // Turns each extracted record into a ranking candidate. A face count above 0 marks a primary
    // subject, and an aesthetic score below 0.35 marks low quality. Example: score 0.30 with no
    // faces gives a low-quality candidate without a primary subject.
    internal fun buildSelectionCandidates(): List<SelectionCandidate> =
        SocialPublishCandidateAdapter.extractedItems(_state.value.records).map { item ->
            val assetId = item.ref
            SelectionCandidate(
                ref = assetId,
                groupId = item.groupId,
                aestheticScore = item.extracted.features.aestheticScore,
                hasPrimarySubject = item.extracted.faceCount > 0,
                isLowQuality = item.extracted.features.aestheticScore < 0.35,
                subjectAffinity = item.extracted.features.subjectAffinity,
                freshnessDays = item.freshnessDays,
            )
        }

    // Decodes CLIP embeddings in photo order. Refs with no record, no embedding, or bytes that
    // cannot be decoded are left out of the map.
    internal fun buildClipVectors(): Map<String, FloatArray> {
        val byId = _state.value.records.associateBy { it.mediaId.toString() }
        return _state.value.orderedRefs.mapNotNull { ref ->
            val e = byId[ref] ?: return@mapNotNull null
            val bytes = e.clipEmbedding ?: return@mapNotNull null
            val vec = ClipEmbeddingSimilarity.bytesToFloatArray(bytes) ?: return@mapNotNull null
            ref to vec
        }.toMap()
    }

    /** 环境 anchor：由 [ContextBundleBuilder.buildSync] 计算，同时刷新天气上下文资格。 */
    private fun environmentAnchor(): SessionEnvironmentAnchor? {
        // The eligibility field is refreshed on every call, even when only the anchor is wanted.
        val snapshots = contextBundleBuilder.recordSnapshots(_state.value.records)
        val result = contextBundleBuilder.buildSync(
            orderedRefs = _state.value.orderedRefs,
            records = snapshots,
            reviewType = batchReviewType,
        )
        weatherContextEligible = result.includesWeatherInPrompt
        return result.anchor
    }

    // Recomputes weather for the current photos in a coroutine, working from the state read at its
    // start. No photos, an ineligible bundle or weather turned off all end as UNAVAILABLE with the
    // cached environment cleared. Otherwise it shows LOADING, fetches the environment in Chinese,
    // and ends as RESOLVED, or as UNAVAILABLE when the fetch returns null.
    fun refreshWeatherEnvironment() {
        viewModelScope.launch {
            val state = _state.value
            if (state.orderedRefs.isEmpty()) {
                cachedEnvironment = null
                weatherContextEligible = false
                _state.update { it.copy(weatherLoadState = CaptionWeatherLoadState.UNAVAILABLE, weatherSummary = null) }
                return@launch
            }
            _state.update { it.copy(weatherLoadState = CaptionWeatherLoadState.LOADING) }
            val resolved = contextBundleBuilder.recordSnapshots(state.records)
            val eligibility = contextBundleBuilder.buildSync(state.orderedRefs, resolved, batchReviewType)
            weatherContextEligible = eligibility.includesWeatherInPrompt
            if (!weatherContextEligible || !state.useWeatherInCopy) {
                cachedEnvironment = null
                _state.update {
                    it.copy(
                        weatherLoadState = CaptionWeatherLoadState.UNAVAILABLE,
                        weatherSummary = null
                    )
                }
                return@launch
            }
            val env = contextBundleBuilder.fetchEnvironment(
                anchor = eligibility.anchor,
                languageCode = "zh"
            )
            cachedEnvironment = env
            _state.update {
                it.copy(
                    weatherLoadState = if (env != null) CaptionWeatherLoadState.RESOLVED else CaptionWeatherLoadState.UNAVAILABLE,
                    weatherSummary = env?.weatherSummary
                )
            }
            // The snapshot id is written only after a fetch, and is null when nothing came back.
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                weatherSnapshotIdRaw = env?.weatherSnapshotId
            )
        }
    }

    // Rebuilds the place list on the IO dispatcher from the places aggregated for this session.
    // Ids with no stored place are dropped, and the session's selected place is flagged primary.
    // The multi-place flag and label come from the session when it exists; otherwise they keep
    // their current values.
    internal suspend fun refreshPlaceSection() {
        withContext(Dispatchers.IO) {
            val aggregatedIds = placeStore.aggregateUserPlaceIds(currentDraftId)
            val placesById = placeStore.getAllUserPlaces().associateBy { it.id }
            val session = placeStore.getSession(currentDraftId)
            val selectedId = session?.userPlaceIdRaw
            val items = aggregatedIds.mapNotNull { id ->
                placesById[id]?.let { place ->
                    DraftPlaceSectionItem(
                        id = id,
                        name = place.displayName,
                        isPrimary = id == selectedId
                    )
                }
            }
            _state.update {
                it.copy(
                    placeSectionItems = items,
                    useMultiPlace = session?.useMultiPlace ?: it.useMultiPlace,
                    restaurantShopName = session?.placeLabel ?: it.restaurantShopName
                )
            }
        }
    }

    suspend fun searchNearbyPOIs(): List<NearbyPOICandidate> {
        // With no anchor from the current photos, no search is made and the list is empty.
        val anchor = environmentAnchor() ?: return emptyList()
        return nearbyPOISearchService.fetchNearbyPOIs(
            latitude = anchor.latitude,
            longitude = anchor.longitude
        )
    }

    suspend fun searchPOIs(query: String): List<NearbyPOICandidate> {
        // A missing anchor passes null coordinates, so the text search runs without a location.
        val anchor = environmentAnchor()
        return nearbyPOISearchService.searchPOIs(
            query = query,
            latitude = anchor?.latitude,
            longitude = anchor?.longitude
        )
    }

    // Saves the draft and leaves, once per session. The finally block notifies the lifecycle bus
    // and calls onLeave even when saving returns false or throws; the save result itself is not
    // checked.
    fun saveDraftAndLeave(draftViewModel: SocialDraftViewModel, onLeave: () -> Unit) {
        if (leaveInProgress) return
        leaveInProgress = true
        viewModelScope.launch {
            try {
                persistDraft(draftViewModel)
            } finally {
                lifecycleBus.notifyChanged()
                onLeave()
            }
        }
    }

    fun clearEntryToast() {
        _state.update { it.copy(entryNotice = null, entryToastRes = null, entryToastCount = null) }
    }

    // Saves the caption first; the session state and longform binding are only written when that succeeds.
    private suspend fun persistDraft(draftViewModel: SocialDraftViewModel): Boolean {
        val entryState = _state.value
        val draftState = draftViewModel.uiState.value
        // The final caption text is built from the draft view model's deliver caption for its
        // platform.
        val ok = captionHistoryStore.saveDraftCaption(
            sessionId = currentDraftId,
            platform = draftState.platform,
            previewChannel = entryState.previewChannel,
            finalCaption = draftViewModel.deliverCaption().defaultPasteboardText(
                draftViewModel.uiState.value.platform,
            ),
            orderedRefs = entryState.orderedRefs,
            personaId = entryState.selectedPersonaId,
        )
        if (!ok) return false
        // Folded groups, the weather snapshot id, the place label (blank as null) and the pins are
        // saved with the session state.
        val groupsToPersist = entryState.collapsedGroups.map { (t, c) ->
            SimilarPhotoGrouper.Group(t, c)
        }
        captionHistoryStore.updateDraftSessionState(
            sessionId = currentDraftId,
            useWeatherInCopy = entryState.useWeatherInCopy,
            weatherSnapshotIdRaw = cachedEnvironment?.weatherSnapshotId,
            useMultiPlace = entryState.useMultiPlace,
            previewChannel = entryState.previewChannel,
            placeLabel = entryState.restaurantShopName.takeIf { it.isNotBlank() },
            collapsedGroupsJson = DraftCollapsedGroupsPersistence.encode(groupsToPersist),
            draftPoolPinnedRefsRaw = captionHistoryStore.encodeStringSet(
                entryState.draftPoolPinnedRefs,
            ),
        )
        // The preview snapshot's token wins over the resume token. When both are null, the binding
        // step saves nothing.
        val draftPreferredToken = draftViewModel.uiState.value.longformPreviewSnapshot?.draftToken
            ?: longformHistoryResume?.listItem?.token
        persistLongformLocalBinding(
            draftToken = draftPreferredToken,
            articleStyle = draftViewModel.uiState.value.articleStyle,
            topic = draftViewModel.uiState.value.longformTopic,
            targetTextLength = draftViewModel.uiState.value.longformTargetTextLength,
            supplementaryValues = draftViewModel.uiState.value.longformSupplementaryValues,
        )
        return true
    }

    // Switches the preview channel; choosing the current one does nothing. A longform channel
    // drops the channel suggestion. A channel that maps to a social platform also switches the
    // draft view model's platform and reassembles the context for it. The new channel is saved to
    // the session state in every case.
    fun switchChannel(channel: DraftPreviewChannel, draftViewModel: SocialDraftViewModel) {
        val before = _state.value
        if (channel == before.previewChannel) return
        _state.update { s ->
            s.copy(
                previewChannel = channel,
                channelSuggestion = if (channel.isLongform) {
                    DraftChannelSuggestPolicy.Suggestion.None
                } else {
                    before.channelSuggestion
                },
            )
        }
        channel.socialPlatform?.let { platform ->
            draftViewModel.switchPlatform(platform)
            reassemble(platform, draftViewModel)
        }
        viewModelScope.launch {
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                previewChannel = channel,
            )
        }
    }

    fun setUseWeatherInCopy(enabled: Boolean) {
        // The state changes first, so refreshWeatherEnvironment, run last, reads the new toggle.
        // The preference and session state are saved in between.
        _state.update { it.copy(useWeatherInCopy = enabled) }
        viewModelScope.launch {
            draftWeatherPreferences.setUseWeatherInCopy(enabled)
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                useWeatherInCopy = enabled,
            )
            refreshWeatherEnvironment()
        }
    }

    fun setUseMultiPlace(enabled: Boolean) {
        _state.update { it.copy(useMultiPlace = enabled) }
        viewModelScope.launch {
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                useMultiPlace = enabled,
            )
        }
    }

    // A blank name is saved to the session as null but kept as typed in the state.
    fun setRestaurantShopName(name: String) {
        _state.update { it.copy(restaurantShopName = name) }
        viewModelScope.launch {
            captionHistoryStore.updateDraftSessionState(
                sessionId = currentDraftId,
                placeLabel = name.takeIf { it.isNotBlank() },
            )
        }
    }

    // Stores a key-fact value for the current template. An id the template does not define is
    // ignored, values are cut to the field's maxChars, and a blank value removes the entry.
    // Example: maxChars 10 and a 15-character input keep the first 10 characters.
    fun setKeyFact(fieldId: String, value: String) {
        val templateId = _state.value.keyFactTemplateId
        val def = KeyFactSpec.fields(templateId).firstOrNull { it.id == fieldId } ?: return
        val sanitized = value.take(def.maxChars)
        _state.update { state ->
            val next = state.keyFactValuesById.toMutableMap()
            if (sanitized.isBlank()) next.remove(fieldId) else next[fieldId] = sanitized
            state.copy(keyFactValuesById = next)
        }
    }

    fun updatePlaceSectionItems(items: List<DraftPlaceSectionItem>) {
        _state.update { it.copy(placeSectionItems = items) }
    }

    // An empty stack returns without change; otherwise the popped snapshot is applied and canUndo
    // is updated.
    fun undoPhotoPoolEdit(draftViewModel: SocialDraftViewModel) {
        val snap = photoPoolUndoStack.undo() ?: return
        _state.update { it.copy(canUndoPhotoPool = photoPoolUndoStack.canUndo) }
        applyPhotoPoolSnapshot(
            orderedRefs = snap.orderedRefs,
            collapsedGroups = snap.collapsedGroups,
            pinnedDraftPoolRefs = snap.pinnedDraftPoolRefs,
            platform = draftViewModel.uiState.value.platform
        )
    }

    // Refinement starts only with photos present and no run in flight. An undo snapshot is pushed
    // and the busy flag set before the work is handed to the refine helper, with the state read
    // here.
    fun refinePhotos(draftViewModel: SocialDraftViewModel) {
        val current = _state.value
        if (current.orderedRefs.isEmpty() || current.isRefiningPhotos) return
        pushPhotoPoolUndo()
        _state.update { it.copy(isRefiningPhotos = true) }

        viewModelScope.launch {
            refinePhotosSnapshot(current, this@SocialDraftEntryViewModel, draftViewModel)
        }
    }

    // Sorts photos by capture time, pushing undo first; one photo or none does nothing. Refs
    // without a record have a null key, which sorts first in ascending order and last after
    // reversal.
    fun sortPhotosByTime(ascending: Boolean, draftViewModel: SocialDraftViewModel) {
        val current = _state.value
        if (current.orderedRefs.size <= 1) return
        pushPhotoPoolUndo()
        val byRef = current.records.associateBy { it.mediaId.toString() }
        val sortedRefs = current.orderedRefs.sortedBy { byRef[it]?.dateTakenMillis }
        val finalRefs = if (ascending) sortedRefs else sortedRefs.reversed()
        applyPhotoPoolSnapshot(
            orderedRefs = finalRefs,
            collapsedGroups = current.collapsedGroups.map { (k, v) ->
                SimilarPhotoGrouper.Group(k, v)
            },
            pinnedDraftPoolRefs = current.draftPoolPinnedRefs,
            platform = draftViewModel.uiState.value.platform
        )
    }

    // Ranks photos through the selection ranker: ranked refs come first, then the rest in their
    // old order. Example: order [a, b, c, d] and ranked [c, a] give [c, a, b, d].
    fun reorderPhotosByQuality(draftViewModel: SocialDraftViewModel) {
        val current = _state.value
        if (current.orderedRefs.size <= 1) return
        pushPhotoPoolUndo()
        val candidates = buildSelectionCandidates()
        val rankedRefs = PhotoSelectionRanker.select(
            candidates.filter { it.ref in current.orderedRefs.toSet() },
            current.orderedRefs.size
        )
        val rankedSet = rankedRefs.toSet()
        val remaining = current.orderedRefs.filter { it !in rankedSet }
        val finalRefs = rankedRefs + remaining
        applyPhotoPoolSnapshot(
            orderedRefs = finalRefs,
            collapsedGroups = current.collapsedGroups.map { (k, v) ->
                SimilarPhotoGrouper.Group(k, v)
            },
            pinnedDraftPoolRefs = current.draftPoolPinnedRefs,
            platform = draftViewModel.uiState.value.platform
        )
    }

    fun confirmPlaceFromPOI(candidate: NearbyPOICandidate) {
        viewModelScope.launch {
            // The place is looked up or created from the candidate's name and coordinates, then
            // made the session's primary place.
            val place = placeStore.fetchOrCreateUserPlace(candidate.name, candidate.latitude, candidate.longitude)
            placeStore.setSessionPrimaryPlace(currentDraftId, place.id)
            val s = _state.value
            // Single-place mode binds the place to the first photo only.
            val refs = if (s.useMultiPlace) s.orderedRefs else listOfNotNull(s.orderedRefs.firstOrNull())
            refs.forEach { ref -> placeStore.upsertAssetPlaces(currentDraftId, ref, listOf(place.id)) }
            refreshPlaceSection()
        }
    }
    fun removePlace(placeId: String) {
        viewModelScope.launch {
            val bindings = placeStore.loadAssetPlaces(currentDraftId)
            // Unbinds every photo bound to this place in this session.
            bindings.filter { it.userPlaceId == placeId }.forEach { placeStore.removeAssetPlaces(currentDraftId, it.assetRef) }
            val session = placeStore.getSession(currentDraftId)
            // The session's primary place is recomputed from the remaining bindings only when it is
            // the place being removed.
            if (session?.userPlaceIdRaw == placeId) placeStore.reconcilePlaceFieldsAfterTakeover(currentDraftId)
            refreshPlaceSection()
        }
    }

    // Groups photos for a longform article on the server, or locally when signed out or offline. A
    // run already in flight, or an empty order, does nothing. The busy flag carries a credit
    // estimate, 0 when the spec gives none. The finally block clears it on every path, including
    // the early returns inside try.
    fun extractLongformGrouping(draftViewModel: SocialDraftViewModel) {
        if (draftViewModel.uiState.value.longformGroupingBusy) return
        viewModelScope.launch {
            val orderedRefs = _state.value.orderedRefs
            if (orderedRefs.isEmpty()) return@launch
            val articleStyle = draftViewModel.uiState.value.articleStyle
            val snapshots = photoMetadataSnapshots(orderedRefs)
            // The first grouping is the one made while no advanced grouping exists yet. Only that
            // one passes the credit cost on to the draft view model.
            val isFirstGrouping = draftViewModel.uiState.value.advancedGrouping == null
            draftViewModel.setGroupingBusy(true, LongformArticleSpec.bundleCredits(orderedRefs.size) ?: 0)
            try {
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
                val draftToken = draftViewModel.uiState.value.longformPreviewSnapshot?.draftToken
                    ?: longformHistoryResume?.listItem?.token
                // The charged mark needs both a token and a positive cost.
                if (!draftToken.isNullOrEmpty() && extraction.creditCost > 0) {
                    creditChargedStore.mark(draftToken, extraction.creditCost)
                }
                // The session is ensured before the grouping is persisted to it.
                captionHistoryStore.ensureSession(currentDraftId, orderedRefs, null, DraftPreviewChannel.LONGFORM)
                captionHistoryStore.persistAdvancedGrouping(
                    currentDraftId, extraction.grouping, DraftPreviewChannel.LONGFORM,
                )
                // The first grouping sets paid credits to at least the cost; later ones add the
                // cost on top.
                if (extraction.creditCost > 0) {
                    if (isFirstGrouping) {
                        captionHistoryStore.persistCreditsPaidAtLeast(currentDraftId, extraction.creditCost)
                    } else {
                        captionHistoryStore.addCreditsPaid(currentDraftId, extraction.creditCost)
                    }
                }
                // An empty section list still counts as a result and only shows a toast.
                if (extraction.grouping.sections.isEmpty()) {
                    _state.update {
                        it.copy(entryNotice = null, entryToastRes = LongformArticleCopy.groupingEmptyToastRes())
                    }
                }
            } catch (e: ArticleDraftError) {
                // Missing credits open the paywall; other draft errors show the grouping error
                // toast.
                if (e is ArticleDraftError.InsufficientCredits) {
                    _state.update { it.copy(showGroupingPaywall = true) }
                } else {
                    _state.update {
                        it.copy(entryNotice = null, entryToastRes = LongformArticleCopy.groupingErrorRes())
                    }
                }
            } catch (e: IOException) {
                // Network failure: group locally and tell the user.
                applyLocalGroupingFallback(draftViewModel, articleStyle, snapshots, orderedRefs, true)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled, rather than
                // reaching the generic handler below.
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(entryNotice = null, entryToastRes = LongformArticleCopy.groupingErrorRes())
                }
            } finally {
                draftViewModel.setGroupingBusy(false)
            }
        }
    }

    fun dismissGroupingPaywall() {
        _state.update {
            it.copy(
                showGroupingPaywall = false,
            )
        }
    }

    // Applies local grouping when the service can produce one. When the toast is asked for, it is
    // shown even if no grouping came back.
    private fun applyLocalGroupingFallback(
        draftViewModel: SocialDraftViewModel,
        style: LongformArticleStyle,
        snaps: List<PhotoMetadataSnapshot>,
        refs: List<String>,
        showToast: Boolean,
    ) {
        groupingExtractService.localFallback(style, snaps, refs)?.let { g ->
            draftViewModel.applyLocalGrouping(g)
        }
        if (showToast) {
            _state.update {
                it.copy(
                    entryNotice = null,
                    entryToastRes = LongformArticleCopy.groupingLocalFallbackRes(),
                )
            }
        }
    }

    // Non-positive capture times are treated as unknown.
    private fun photoMetadataSnapshots(refs: List<String>): List<PhotoMetadataSnapshot> {
        val byId = _state.value.records.associateBy { it.mediaId.toString() }
        // Refs without a record are skipped. The place name falls back to the cluster display
        // name.
        return refs.mapNotNull { uri ->
            val rec = byId[uri] ?: return@mapNotNull null
            PhotoMetadataSnapshot(
                ref = uri,
                takenAtMillis = rec.dateTakenMillis.takeIf { it > 0 },
                latitude = rec.latitude,
                longitude = rec.longitude,
                placeName = rec.placeName ?: rec.placeClusterDisplayName,
            )
        }
    }

    // Implements the gate's context interface so CaptionGenerationWeatherGate can poll it;
    // weatherGateSnapshot builds a new one on each poll.
    internal data class WeatherGateSnapshot(
        override val useWeatherInCopy: Boolean,
        override val weatherContextEligible: Boolean,
        override val weatherLoadState: CaptionWeatherLoadState,
    ) : CaptionGenerationWeatherGate.WeatherGateContext
}

/**
 * Builds the draft's persona options. First comes a default option with no persona id, carrying
 * the default profile's product mode, products and shop cards. Then comes one option per persona
 * kept by the deduper, labelled with its emoji and name, with products and shop cards decoded from
 * their raw stored fields and a blank template id stored as null.
 */
internal fun List<StylePersonaEntity>.draftPersonaOptions(
    defaultProfile: PublishContextProfile = PublishContextProfile.Default,
): List<SocialDraftPersonaOption> {
    return buildList {
        // First option publishes with the default profile and no persona.
        add(
            SocialDraftPersonaOption(
                personaId = null,
                label = "默认发布",
                productMode = defaultProfile.productMode,
                products = defaultProfile.products,
                shopCards = defaultProfile.shopCards,
            ),
        )
        addAll(StylePersonaDeduper.distinctForDraft(this@draftPersonaOptions).map { persona ->
            SocialDraftPersonaOption(
                personaId = persona.id,
                label = "${persona.emoji} ${persona.displayName}",
                productMode = persona.productMode,
                products = PublishContextJson.decodeProducts(persona.publishProductsRaw),
                shopCards = PublishContextJson.decodeShopCards(persona.shopCardsRaw),
                sourceTemplateId = persona.sourceTemplateId.takeIf { it.isNotBlank() },
            )
        })
    }
}
