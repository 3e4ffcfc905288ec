package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumePayload
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.DraftWeatherPreferences
import com.sysatra.feature.socialpublish.service.PublishContextService
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedGroupsPersistence
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

@HiltViewModel
class SocialDraftEntryViewModel @Inject internal constructor(
    private val database: SysaTraDatabase,
    private val draftContextAssembler: SocialDraftContextAssembler,
    private val captionHistoryStore: CaptionGenerationHistoryStore,
    private val currentSocialDraftStore: CurrentSocialDraftStore,
    private val draftWeatherPreferences: DraftWeatherPreferences,
    private val publishContextService: PublishContextService,
) : ViewModel() {

    private val _state = MutableStateFlow(SocialDraftEntryUiState())
    val state: StateFlow<SocialDraftEntryUiState> = _state

    /**
     * Null until the first session is created or resumed.
     */
    private var currentDraftId: String? = null
    /**
     * Blank until a session is created or resumed, and replaced with each new session.
     */
    private var currentBatchId: String = ""

    /**
     * Runs in viewModelScope, so the work is cancelled when the view model is cleared.
     */
    fun prepare(
        mediaIds: List<Long>,
        initialPlatform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
        preserveUserSelection: Boolean = true,
    ) {
        viewModelScope.launch {
            prepareInternal(mediaIds, initialPlatform, preserveUserSelection)
        }
    }

    suspend fun prepareInternal(
        mediaIds: List<Long>,
        initialPlatform: SocialPlatform = SocialPlatform.XIAOHONGSHU,
        preserveUserSelection: Boolean = true,
    ) {
        // All database and store reads below run off the main thread.
        withContext(Dispatchers.IO) {
            // Duplicate ids are dropped, so a photo picked twice counts once in the signature and
            // the record count.
            val distinct = mediaIds.distinct()
            // With no ids, no matching records or a blank draft id, state and the current-draft
            // store stay untouched.
            if (distinct.isEmpty()) return@withContext
            // A blank target dir is passed as null, not as an empty string.
            val activeId = currentTargetDir().takeIf { it.isNotBlank() }
            val records = database.photoDao().getByIdsPreservingOrderForTarget(distinct, activeId)
            if (records.isEmpty()) return@withContext

            // Sorted so the signature ignores order: ids 7, 3, 5 give "3,5,7".
            val mediaSignature = records.map { it.id }.sorted().joinToString(",")
            // A new draft session and batch id are made when no draft id exists yet or the photo
            // set changed. Reordering the same photos keeps the current session.
            val draftId = if (currentDraftId.isNullOrBlank() || state.value.mediaSignature != mediaSignature) {
                captionHistoryStore.createDraftSession(mediaSignature).also {
                    currentDraftId = it
                    currentBatchId = UUID.randomUUID().toString()
                }
            } else {
                currentDraftId.orEmpty()
            }
            if (draftId.isBlank()) return@withContext

            val personas = database.stylePersonaDao().getAll()
            val activeProfileId = publishContextService.activeProfileId()
            val profile = publishContextService.loadForDraft(activeProfileId)
            val sessionMeta = captionHistoryStore.loadCaptionDraftSessionMeta(draftId)
            // A stored last platform forces preserve mode even when the caller passed false.
            val preserve = preserveUserSelection || sessionMeta?.lastPlatform?.isNotBlank() == true
            val effectivePlatform = if (preserve) {
                // An unknown stored platform id falls back to initialPlatform, as does a blank
                // one.
                sessionMeta?.lastPlatform?.takeIf { it.isNotBlank() }?.let { SocialPlatform.fromId(it) ?: initialPlatform }
                    ?: initialPlatform
            } else {
                initialPlatform
            }
            // Without preserve mode the prompt already on screen is kept. Only preserve mode takes
            // it from session meta, where a missing value becomes an empty prompt.
            val effectivePrompt = if (preserve) {
                sessionMeta?.customPrompt.orEmpty()
            } else {
                _state.value.customPrompt
            }
            // A persona id is kept only if that persona still exists, checking session meta first
            // and then the current selection. Without preserve mode no persona is selected.
            val effectivePersonaId = if (preserve) {
                sessionMeta?.personaId?.takeIf { id -> personas.any { persona -> persona.id == id } }
                    ?: _state.value.selectedPersonaId?.takeIf { id -> personas.any { persona -> persona.id == id } }
            } else {
                null
            }
            val options = draftPersonaOptions(personas, profile)
            val assembled = draftContextAssembler.assemble(
                records = records,
                platform = effectivePlatform,
                preferPersonalized = preserve || effectivePersonaId != null,
                selection = SocialDraftContextAssembler.PersonaSelection(effectivePersonaId),
            )
            val persistedPins = captionHistoryStore.loadDraftPoolPinnedRefs(draftId)
            val persistedDraftExtras = captionHistoryStore.loadDraftSessionExtras(draftId)
            val restoredWeather = persistedDraftExtras?.useWeatherInCopy ?: draftWeatherPreferences.useWeatherInCopy()
            // Collapsed groups are restored only for sessions with saved extras, and are matched
            // against the current photo refs.
            val restoredCollapsed = if (persistedDraftExtras != null) {
                val session = captionHistoryStore.fetchSession(draftId)
                DraftCollapsedGroupsPersistence.restored(session?.collapsedGroupsJson, records.map { it.photoRef }).component1()
            } else {
                emptyList()
            }
            val restoredMultiPlace = persistedDraftExtras?.useMultiPlace ?: false
            val restoredPlaceLabel = persistedDraftExtras?.placeLabel.orEmpty()
            while (true) {
                val previous = _state.value
                val next = previous.copy(
                    selectedPhotos = records,
                    orderedPhotoRefs = records.map { it.photoRef },
                    context = assembled.context,
                    modificationDatesByRef = assembled.modificationDatesByRef,
                    personaOptions = options,
                    selectedPersonaId = effectivePersonaId,
                    targetPlatform = effectivePlatform,
                    customPrompt = effectivePrompt,
                    generationDraftId = draftId,
                    mediaSignature = mediaSignature,
                    publishCandidatePhotoRefs = records.map { it.photoRef }.toSet(),
                    modificationDateOverrideActive = previous.modificationDateOverrideActive &&
                        (previous.modificationDateOverrideText?.isNotBlank() == true),
                    modificationDateEditorPhotoRef = null,
                    publishedPhotoRefs = emptySet(),
                    publishSummaryMessage = null,
                    selectedDraftRefs = emptySet(),
                    draftValidationError = assembled.validationIssues.firstOrNull()?.message,
                    mediaDescriptionMode = previous.mediaDescriptionMode,
                    draftPoolPinnedRefs = persistedPins,
                    draftUseWeatherInCopy = restoredWeather,
                    weatherResolving = false,
                    personaFallbackBanner = null,
                    multiPlaceEnabled = restoredMultiPlace,
                    placeLabel = restoredPlaceLabel,
                    discardDialogVisible = false,
                    selectedChannel = DraftPreviewChannel.from(effectivePlatform),
                    draftCollapsedGroups = restoredCollapsed.associate { it.keptRef to it.foldedRefs },
                )
                // The loop retries when another writer changed the state between the read and the
                // write. Store updates and refreshes run once, only after this write succeeds, so
                // a lost race does not repeat them.
                if (_state.compareAndSet(previous, next)) {
                    currentSocialDraftStore.setCurrent(
                        draftId = draftId,
                        count = records.size,
                    )
                    refreshPlaceSection()
                    refreshWeatherEnvironment()
                    break
                }
            }
        }
    }

    /**
     * The payload's session id is adopted as is, with no signature check. A fresh batch id is made
     * on every resume. Fields not named in the copy below keep their previous values.
     */
    suspend fun prepareFromResume(payload: CaptionPublishHistoryResumePayload) {
        withContext(Dispatchers.IO) {
            currentDraftId = payload.sessionId
            currentBatchId = UUID.randomUUID().toString()
            val personas = database.stylePersonaDao().getAll()
            // Keep the resumed persona only if it still exists.
            val personaId = payload.personaId?.takeIf { id -> personas.any { it.id == id } }
            val profile = publishContextService.loadForDraft(null)
            val options = draftPersonaOptions(personas, profile)
            val assembled = draftContextAssembler.assemble(
                records = payload.records,
                platform = payload.platform,
                preferPersonalized = true,
                selection = SocialDraftContextAssembler.PersonaSelection(personaId),
            )
            // An explicit preview channel wins, and otherwise it comes from the platform.
            val channel = payload.previewChannel ?: DraftPreviewChannel.from(payload.platform)
            val resumeDraftExtras = captionHistoryStore.loadDraftSessionExtras(payload.sessionId)
            val resumeWeather = resumeDraftExtras?.useWeatherInCopy ?: draftWeatherPreferences.useWeatherInCopy()
            val resumeCollapsedJson = if (resumeDraftExtras != null) {
                captionHistoryStore.fetchSession(payload.sessionId)?.collapsedGroupsJson
            } else {
                null
            }
            // Without saved extras the JSON is null, which is matched against the payload's
            // ordered refs.
            val resumeCollapsed = DraftCollapsedGroupsPersistence.restored(resumeCollapsedJson, payload.orderedRefs).component1()
            val resumeMultiPlace = resumeDraftExtras?.useMultiPlace ?: false
            val resumePlaceLabel = resumeDraftExtras?.placeLabel.orEmpty()
            val resumePinnedRefs = resumeDraftExtras?.draftPoolPinnedRefs ?: emptySet()
            val resumeTemplateId = options.firstOrNull { it.personaId == personaId }?.sourceTemplateId
            // The channel suggestion depends only on how many photos are in the draft.
            val resumeSuggestion = DraftChannelSuggestPolicy.suggestion(payload.orderedRefs.size)
            while (true) {
                val previous = _state.value
                val next = previous.copy(
                    selectedPhotos = payload.records,
                    orderedPhotoRefs = payload.orderedRefs,
                    context = assembled.context,
                    modificationDatesByRef = assembled.modificationDatesByRef,
                    personaOptions = options,
                    selectedPersonaId = personaId,
                    selectedChannel = channel,
                    draftCollapsedGroups = resumeCollapsed.associate { it.keptRef to it.foldedRefs },
                    draftPoolPinnedRefs = resumePinnedRefs,
                    draftUseWeatherInCopy = resumeWeather,
                    multiPlaceEnabled = resumeMultiPlace,
                    placeLabel = resumePlaceLabel,
                    selectedPersonaTemplateId = resumeTemplateId,
                    channelSuggestion = resumeSuggestion,
                    weatherResolving = false,
                )
                if (_state.compareAndSet(previous, next)) {
                    // The count is the ordered ref count, not the record count.
                    currentSocialDraftStore.setCurrent(
                        draftId = payload.sessionId,
                        count = payload.orderedRefs.size,
                    )
                    refreshPlaceSection()
                    refreshWeatherEnvironment()
                    break
                }
            }
        }
    }

}
