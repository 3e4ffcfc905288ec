package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.CaptionEnvironmentContext
import com.sysatra.feature.socialpublish.domain.DraftChannelSuggestPolicy
import com.sysatra.feature.socialpublish.domain.DraftPlaceSectionItem
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.KeyFactSpec
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.DraftWeatherPreferences
import com.sysatra.feature.socialpublish.service.LongformHistoryResumePayload
import com.sysatra.feature.socialpublish.service.refine.DraftCollapsedGroupsPersistence
import com.sysatra.feature.socialpublish.service.refine.SimilarPhotoGrouper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SocialDraftEntryViewModel(
    val captionHistoryStore: CaptionGenerationHistoryStore,
    val draftWeatherPreferences: DraftWeatherPreferences,
) : ViewModel() {

    private val _state = MutableStateFlow(SocialDraftEntryUiState())

    val state: StateFlow<SocialDraftEntryUiState> = _state.asStateFlow()

    private var cachedEnvironment: CaptionEnvironmentContext? = null

    private var longformHistoryResume: LongformHistoryResumePayload? = null

    var currentDraftId: String? = null
        private set


    // Saves the caption first; the session state and longform binding are only written when that succeeds.
    private suspend fun persistDraft(draftViewModel: SocialDraftViewModel): Boolean {
        val entryState = _state.value
        val draftState = draftViewModel.uiState.value
        val ok = captionHistoryStore.saveDraftCaption(
            draftId = currentDraftId,
            platform = draftState.platform,
            previewChannel = entryState.previewChannel,
            caption = draftViewModel.deliverCaption().defaultPasteboardText(
                draftViewModel.uiState.value.platform,
            ),
            orderedRefs = entryState.orderedRefs,
            personaId = entryState.selectedPersonaId,
        )
        // A failed caption save stops here, so session state and the longform binding stay as they
        // were.
        if (!ok) return false
        val groupsToPersist = entryState.collapsedGroups.map { (t, c) ->
            SimilarPhotoGrouper.Group(t, c)
        }
        captionHistoryStore.updateDraftSessionState(
            draftId = currentDraftId,
            useWeatherInCopy = entryState.useWeatherInCopy,
            weatherSnapshotId = cachedEnvironment?.weatherSnapshotId,
            useMultiPlace = entryState.useMultiPlace,
            previewChannel = entryState.previewChannel,
            restaurantShopName = entryState.restaurantShopName.takeIf { it.isNotBlank() },
            collapsedGroupsEncoded = DraftCollapsedGroupsPersistence.encode(groupsToPersist),
            draftPoolPinnedRefsEncoded = captionHistoryStore.encodeStringSet(
                entryState.draftPoolPinnedRefs,
            ),
        )
        // The draft token prefers the live longform preview snapshot and falls back to the resumed
        // history item, so it can still be null when neither exists.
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

    fun switchChannel(channel: DraftPreviewChannel, draftViewModel: SocialDraftViewModel) {
        val before = _state.value
        // Reselecting the current channel is a no-op: no platform switch, no reassembly and no
        // session write.
        if (channel == before.previewChannel) return
        _state.update { s ->
            s.copy(
                previewChannel = channel,
                channelSuggestion = if (channel.isLongform()) {
                    DraftChannelSuggestPolicy.Suggestion.None
                } else {
                    before.channelSuggestion
                },
            )
        }
        // Only channels with a social platform switch the draft model and reassemble; others
        // change just the preview channel and session state.
        channel.socialPlatform?.let { platform ->
            draftViewModel.switchPlatform(platform)
            reassemble(platform, draftViewModel)
        }
        viewModelScope.launch {
            captionHistoryStore.updateDraftSessionState(
                draftId = currentDraftId,
                previewChannel = channel,
            )
        }
    }

    fun setUseWeatherInCopy(enabled: Boolean) {
        _state.update { it.copy(useWeatherInCopy = enabled) }
        // Runs in order: global preference, then this draft's session, then the weather refresh
        // once both writes have finished.
        viewModelScope.launch {
            draftWeatherPreferences.setUseWeatherInCopy(enabled)
            captionHistoryStore.updateDraftSessionState(
                draftId = currentDraftId,
                useWeatherInCopy = enabled,
            )
            refreshWeatherEnvironment()
        }
    }

    fun setUseMultiPlace(enabled: Boolean) {
        _state.update { it.copy(useMultiPlace = enabled) }
        viewModelScope.launch {
            captionHistoryStore.updateDraftSessionState(
                draftId = currentDraftId,
                useMultiPlace = enabled,
            )
        }
    }

    fun setRestaurantShopName(name: String) {
        _state.update { it.copy(restaurantShopName = name) }
        viewModelScope.launch {
            captionHistoryStore.updateDraftSessionState(
                draftId = currentDraftId,
                restaurantShopName = name.takeIf { it.isNotBlank() },
            )
        }
    }

    fun setKeyFact(fieldId: String, value: String) {
        val templateId = _state.value.keyFactTemplateId
        // Field ids unknown to the current template are ignored.
        val def = KeyFactSpec.fields(templateId).firstOrNull { it.id == fieldId } ?: return
        // Input is cut to the field's limit, e.g. maxChars 20 keeps the first 20 of 30 characters;
        // a blank result removes the entry rather than storing it.
        val sanitized = value.take(def.maxChars)
        _state.update { state ->
            val next = state.keyFactValuesById.toMutableMap()
            if (sanitized.isBlank()) next.remove(fieldId) else next[fieldId] = sanitized
            state.copy(keyFactValuesById = next)
        }
    }

    fun updatePlaceSectionItems(items: List<DraftPlaceSectionItem>) {
        // This only updates the in-memory state; nothing is written to the draft session.
        _state.update { it.copy(draftPlaceSectionItems = items) }
    }

}
