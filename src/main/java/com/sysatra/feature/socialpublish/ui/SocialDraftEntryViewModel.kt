package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.delivery.SocialDeliverPasteboard
import com.sysatra.feature.socialpublish.delivery.SocialDeliverRecordWriter
import com.sysatra.feature.socialpublish.delivery.SocialPlatformDeliverRouter
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.memoir.data.MemoryTimelineStore
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPickPlan
import com.sysatra.feature.socialpublish.memoir.domain.MemoirDraftPhotoPlan
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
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
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.SocialCaptionClient
import com.sysatra.feature.socialpublish.service.SocialCaptionCopyPublishService
import com.sysatra.feature.socialpublish.service.SocialCaptionService
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.SocialStyleLearningPromptStore
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService
import com.sysatra.feature.socialpublish.service.VisionUploadGate
import com.sysatra.feature.socialpublish.service.place.NearbyPOISearchService
import com.sysatra.feature.socialpublish.service.place.PublishSessionPlaceStore
import com.sysatra.feature.socialpublish.service.refine.DraftOrderedRefsUndoStack
import com.sysatra.feature.socialpublish.service.weather.ContextBundleBuilder
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SocialDraftEntryViewModel @Inject constructor(
    private val database: SysaTraDatabase,
    private val captionService: SocialCaptionService,
    private val captionClient: SocialCaptionClient,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository,
    private val deliverRouter: SocialPlatformDeliverRouter,
    private val pasteboard: SocialDeliverPasteboard,
    private val deliverRecordWriter: SocialDeliverRecordWriter,
    private val visionConsentStore: CloudVisionUploadConsentStore,
    private val draftContextAssembler: SocialDraftContextAssembler,
    private val visionUploadGate: VisionUploadGate,
    private val activePersonaStore: ActivePersonaStore,
    private val captionHistoryStore: CaptionGenerationHistoryStore,
    private val copyPublishService: SocialCaptionCopyPublishService,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
    private val contextBundleBuilder: ContextBundleBuilder,
    private val draftWeatherPreferences: DraftWeatherPreferences,
    private val placeStore: PublishSessionPlaceStore,
    private val nearbyPOISearchService: NearbyPOISearchService,
    private val publishContextService: PublishContextService,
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
        const val REVIEW_TYPE_SOCIAL_DRAFT = "social_draft"
    }

    private var photoPoolUndoStack = DraftOrderedRefsUndoStack()
    // Each instance starts with its own random draft and batch IDs, even before any reset.
    private var currentDraftId: String = UUID.randomUUID().toString()
    private var currentBatchId: String = UUID.randomUUID().toString()
    private var cachedEnvironment: CaptionEnvironmentContext? = null
    private var weatherContextEligible = false
    private var leaveInProgress = false
    private var longformHistoryResume: LongformHistoryResumePayload? = null
    private var memoirPhotoPlan: MemoirDraftPhotoPlan? = null
    private var memoirPickPlan: MemoirDraftPhotoPickPlan? = null
    private var memoirExcludedRefs: Set<String> = emptySet()
    // New batches are reviewed as social drafts unless this is changed.
    private var batchReviewType: String = REVIEW_TYPE_SOCIAL_DRAFT

    /** 长文历史回放上下文，可能为 null。 */
    fun longformHistoryResume(): LongformHistoryResumePayload? = longformHistoryResume

    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()

    /** 开始新的草稿会话：清空界面状态，并生成新的草稿与批次 ID。 */
    fun resetForNewSession() {
        // Cleared so a new session does not start in the middle of a leave.
        leaveInProgress = false
        // Replacing the whole state drops every field from the previous session, including the
        // style prompt flag that the refresh below fills in again.
        _state.value = SocialDraftEntryUiState()
        // Fresh draft and batch IDs keep anything recorded in the new session apart from the
        // previous one.
        currentDraftId = UUID.randomUUID().toString()
        currentBatchId = UUID.randomUUID().toString()
        // A new undo stack means undo cannot bring back photo orderings from the previous session.
        photoPoolUndoStack = DraftOrderedRefsUndoStack()
        cachedEnvironment = null
        weatherContextEligible = false
        longformHistoryResume = null
        // The refresh runs asynchronously, so right after a reset the state carries the default
        // style learning status and no prompt until the load finishes.
        viewModelScope.launch {
            refreshStyleLearningStatus()
        }
    }

    // Each call starts its own coroutine. If calls overlap, whichever finishes last sets the
    // status and prompt flag.
    fun refreshStyleLearningStatus() {
        viewModelScope.launch {
            val persona = activePersonaStore.activeId()
            val status = styleProfileRebuildService.loadStyleLearningStatus(persona)
            // This must run before the dismissed flag is read, because it may clear that flag
            // based on the sample count.
            styleLearningPromptStore.clearDraftPromptDismissIfTrusted(status.totalSamples)
            val dismissed = styleLearningPromptStore.isDraftPromptDismissed()
            // 仅冷启动且用户未关闭过提示时展示
            val shouldPrompt = status.isColdStart && !dismissed
            // copy keeps every other field, so only the style learning status and the prompt flag
            // change here.
            _state.update { state ->
                state.copy(
                    styleLearningStatus = status,
                    shouldShowStyleLearningPrompt = shouldPrompt,
                )
            }
        }
    }

    fun dismissStyleLearningPrompt() {
        viewModelScope.launch {
            // The dismissal is stored before the prompt is hidden, and both happen inside the same
            // coroutine in that order.
            styleLearningPromptStore.dismissDraftPrompt()
            _state.update { state ->
                state.copy(shouldShowStyleLearningPrompt = false)
            }
        }
    }

}
