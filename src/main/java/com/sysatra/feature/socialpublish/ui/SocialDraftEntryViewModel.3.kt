package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.DraftWeatherPreferences
import com.sysatra.feature.socialpublish.service.LongformDraftLocalBindingStore
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedGroupsPersistence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.util.UUID

class SocialDraftEntryViewModel(
    internal val database: SysaTraDatabase,
    internal val draftContextAssembler: SocialDraftContextAssembler,
    internal val activePersonaStore: ActivePersonaStore,
    internal val captionHistoryStore: CaptionGenerationHistoryStore,
    internal val currentSocialDraftStore: CurrentSocialDraftStore,
    internal val publishContextService: PublishContextService,
    internal val draftWeatherPreferences: DraftWeatherPreferences,
    private val localBindingStore: LongformDraftLocalBindingStore,
) : ViewModel() {

    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    /** 草稿入口状态。 */
    val state: StateFlow<SocialDraftEntryUiState> = _state

    /**
     * Set only by prepareFromLongformResume; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentDraftId: String
    private var currentBatchId: String = UUID.randomUUID().toString()

    private var longformHistoryResume: LongformHistoryResumePayload? = null

    suspend fun prepareFromLongformResume(payload: LongformHistoryResumePayload) {
        // All loading and persisting runs on the IO dispatcher, and the caller suspends until it
        // finishes.
        withContext(Dispatchers.IO) {
            longformHistoryResume = payload
            val bindToken = payload.listItem.token
            val existingSessionId = localBindingStore.loadCaptionSessionId(bindToken)
            // Reuse the bound session id only while its session still exists.
            val sessionId = existingSessionId?.takeIf { captionHistoryStore.fetchSession(it) != null } ?: UUID.randomUUID().toString()
            currentDraftId = sessionId
            // A new batch id is issued on every resume, even when the session id is reused.
            currentBatchId = UUID.randomUUID().toString()
            // The chosen id is written back under the token, replacing a stale id whose session
            // was gone, so the next resume with this token reuses it.
            localBindingStore.saveCaptionSessionId(bindToken, currentDraftId)
            val personas = database.stylePersonaDao().getAll()
            // A stored persona id that no longer matches a saved persona becomes null.
            val restoredDraftPersonaId = activePersonaStore.activeId()
                ?.takeIf { id -> personas.any { it.id == id } }
            val profile = publishContextService.loadForDraft(null)
            val audienceOptions = draftPersonaOptions(personas, profile)
            val assembledDraft = draftContextAssembler.assemble(
                payload.records,
                SocialPlatform.XIAOHONGSHU,
                true,
                personaSelection = SocialDraftContextAssembler.PersonaSelection(restoredDraftPersonaId),
            )
            // Extras are read before ensureSession below, so a freshly generated session id finds
            // none and every restored field takes its default: weather from preferences,
            // multi-place off, empty place label, no pinned refs.
            val restoredDraftExtras = captionHistoryStore.loadDraftSessionExtras(currentDraftId)
            val restoredUseWeatherInCopy = restoredDraftExtras?.useWeatherInCopy
                ?: draftWeatherPreferences.useWeatherInCopy()
            // An empty saved order falls back to the assembled draft's order.
            val resumeOrderedRefs = payload.orderedRefs.ifEmpty { assembledDraft.orderedRefs }
            // Collapsed groups are read only when extras exist, so a new session starts with no
            // groups.
            val collapsedGroupsJson = if (restoredDraftExtras != null) {
                captionHistoryStore.fetchSession(currentDraftId)?.collapsedGroupsJson
            } else {
                null
            }
            // Groups are checked against the resumed order, not the assembled one, so they match
            // the refs shown in state.
            val (restoredGroups) = DraftCollapsedGroupsPersistence.restored(
                json = collapsedGroupsJson,
                validKeptRefs = resumeOrderedRefs,
            )
            // If two groups share a keptRef, associate keeps the later one.
            _state.update {
                it.copy(
                    records = payload.records,
                    orderedRefs = resumeOrderedRefs,
                    envelope = assembledDraft.context,
                    modificationDatesByRef = assembledDraft.modificationDatesByRef,
                    personaOptions = audienceOptions,
                    selectedPersonaId = restoredDraftPersonaId,
                    selectedPreviewChannel = DraftPreviewChannel.LONGFORM,
                    collapseGroups = restoredGroups.associate { group -> group.keptRef to group.foldedRefs },
                    draftPoolPinnedRefs = restoredDraftExtras?.draftPoolPinnedRefs ?: emptySet(),
                    useWeatherInCopy = restoredUseWeatherInCopy,
                    useMultiPlace = restoredDraftExtras?.useMultiPlace ?: false,
                    placeLabel = restoredDraftExtras?.placeLabel ?: "",
                    currentPersonaSourceTemplateId = audienceOptions
                        .firstOrNull { option -> option.personaId == restoredDraftPersonaId }
                        ?.sourceTemplateId,
                    channelSuggestion = DraftChannelSuggestPolicy.Suggestion.None,
                    enterChannelSuggestionDismissed = false,
                )
            }
            // Runs after the extras read above, so creating the session cannot feed defaults back
            // into this resume.
            captionHistoryStore.ensureSession(
                captionSessionId = currentDraftId,
                orderedRefs = resumeOrderedRefs,
                personaId = restoredDraftPersonaId,
                lastOpenedChannel = DraftPreviewChannel.LONGFORM,
            )
            // The count is taken from the resumed order, which may differ from the assembled
            // draft's.
            currentSocialDraftStore.setCurrent(
                draftId = currentDraftId,
                orderedRefCount = resumeOrderedRefs.size,
            )
            persistLongformLocalBinding(
                draftToken = bindToken,
                articleStyle = payload.articleStyle,
                topic = payload.loadedDraft.title,
                targetTextLength = payload.loadedDraft.targetTextLength,
                supplementaryValues = payload.supplementaryValues,
            )
            loadMemoirDraftContext(bindToken)
            refreshPlaceSection()
            refreshWeatherEnvironment()
        }
    }

}
