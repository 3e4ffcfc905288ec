/*
 * Builds the initial draft screen state from media ids by loading stored assets and turning them
 * into draft records. When the presenter yields no payload, only the entry toast is posted.
 * Otherwise it resolves the active persona, assembles the ordered draft context and writes it all
 * into _state in one update. It then registers the draft with the history and current-draft stores
 * and refreshes the place and weather sections.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import com.sysatra.feature.socialpublish.service.SocialDraftContextAssembler
import com.sysatra.feature.socialpublish.service.SocialPublishDraftPresenter
import kotlinx.coroutines.flow.update

internal suspend fun SocialDraftEntryViewModel.prepareInternal(
    mediaIds: List<Long>,
    initialPlatform: SocialPlatform,
    preserveUserSelection: Boolean,
) {
    // Ids with no stored asset are dropped, so entities can be shorter than mediaIds, while the
    // presenter still gets every requested id.
    val entities = mediaIds.mapNotNull { database.localAssetDao().getById(it) }
    // Keys use the string form of mediaId to match the string ids passed as selectedAssetIds.
    val entitiesByMediaId = entities.associateBy { it.mediaId.toString() }
    val records = SocialPublishDraftPresenter.recordsForDraft(
        selectedAssetIds = mediaIds.map { it.toString() }.toSet(),
        entitiesByMediaId = entitiesByMediaId,
    )
    val entryResult = SocialPublishDraftPresenter.entryResult(records)
    // With no payload only the toast fields change and the function returns, leaving records,
    // stores and refreshes untouched.
    val sceneRecords = (entryResult.payload ?: run {
        _state.update {
            it.copy(
                entryToastRes = entryResult.entryToastRes,
                entryToastCount = entryResult.entryToastCount,
            )
        }
        return
    }).records
    val personas = database.stylePersonaDao().getAll()
    val storedPersonaId = activePersonaStore.activeId()
    // The stored id is kept only if a persona with that id still exists; otherwise no persona is
    // selected.
    val activePersonaId = storedPersonaId?.takeIf { id -> personas.any { it.id == id } }
    val personaProfile = publishContextService.loadForDraft(personaId = null)
    val allPersonaOptions = personas.draftPersonaOptions(personaProfile)
    val draft = draftContextAssembler.assemble(
        records = sceneRecords,
        platform = initialPlatform,
        preserveUserSelection = preserveUserSelection,
        personaSelection = SocialDraftContextAssembler.PersonaSelection(activePersonaId),
    )
    val previewChannel = DraftPreviewChannel.from(initialPlatform)
    // The suggestion depends only on how many records the payload holds.
    val channelSuggestion = DraftChannelSuggestPolicy.suggestion(sceneRecords.size)
    val initialWeatherPref = draftWeatherPreferences.useWeatherInCopy()
    _state.update {
        it.copy(
            records = sceneRecords,
            orderedRefs = draft.orderedRefs,
            captionContext = draft.context,
            modificationDatesByRef = draft.modificationDatesByRef,
            personaOptions = allPersonaOptions,
            selectedPersonaId = activePersonaId,
            previewChannel = previewChannel,
            useWeatherInCopy = initialWeatherPref,
            channelSuggestion = channelSuggestion,
            entryToastRes = entryResult.entryToastRes,
            entryToastCount = entryResult.entryToastCount,
            keyFactTemplateId = allPersonaOptions.firstOrNull { it.personaId == activePersonaId }
                ?.sourceTemplateId,
        )
    }
    // Uses the same currentDraftId and ordered refs as the state just written.
    captionHistoryStore.ensureSession(
        sessionId = currentDraftId,
        orderedRefs = draft.orderedRefs,
        personaId = activePersonaId,
        previewChannel = previewChannel,
    )
    captionHistoryStore.updateDraftSessionState(
        sessionId = currentDraftId,
        useWeatherInCopy = initialWeatherPref,
    )
    currentSocialDraftStore.setCurrent(
        draftId = currentDraftId,
        photoCount = draft.orderedRefs.size,
    )
    // Both refreshes run last, after state and stores hold the new draft.
    refreshPlaceSection()
    refreshWeatherEnvironment()
}
