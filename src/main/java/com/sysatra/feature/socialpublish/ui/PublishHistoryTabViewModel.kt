package com.sysatra.feature.socialpublish.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.socialpublish.domain.PublishHistoryFeedAssembly
import com.sysatra.feature.socialpublish.domain.PublishHistoryRowSnapshot
import com.sysatra.feature.socialpublish.domain.PublishHistoryShortPostSegmentFilter
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import com.sysatra.feature.socialpublish.memoir.data.MemoirGenerationStore
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumePayload
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumeBuilder
import com.sysatra.feature.socialpublish.service.CurrentSocialDraftStore
import com.sysatra.feature.socialpublish.service.LongformCreditChargedStore
import com.sysatra.feature.socialpublish.service.LongformDraftLifecycleBus
import com.sysatra.feature.socialpublish.service.LongformLocalDraftStore
import com.sysatra.feature.socialpublish.service.PublishHistoryLongformStore
import com.sysatra.feature.socialpublish.service.PublishTabCoordinator
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Publish tab's history: short posts (from the local caption sessions) and long-form drafts
 * (from the server) merged into month sections for the drafts or published segment.
 */
@HiltViewModel
class PublishHistoryTabViewModel
    @Inject
    constructor(
        private val historyStore: CaptionGenerationHistoryStore,
        private val longformStore: PublishHistoryLongformStore,
        private val publishTabCoordinator: PublishTabCoordinator,
        private val currentSocialDraftStore: CurrentSocialDraftStore,
        private val resumeBuilder: CaptionPublishHistoryResumeBuilder,
        private val articleDraftClient: ArticleDraftClient,
        private val tokenStore: AuthTokenStore,
        private val lifecycleBus: LongformDraftLifecycleBus,
        private val creditChargedStore: LongformCreditChargedStore,
        private val memoirGenerationStore: MemoirGenerationStore,
        private val localDraftStore: LongformLocalDraftStore,
    ) : ViewModel() {
        private val _state = MutableStateFlow(PublishHistoryTabUiState())
        val state: StateFlow<PublishHistoryTabUiState> = _state.asStateFlow()

        val currentDraftId: StateFlow<String?> = currentSocialDraftStore.currentDraftId

        // Sessions of the last load, by id, for the delete confirmation.
        private var sessionsById: Map<String, CaptionPublishSessionEntity> = emptyMap()

        init {
            viewModelScope.launch {
                val saved = publishTabCoordinator.consumeSegment() ?: publishTabCoordinator.savedSegment()
                _state.update { it.copy(segment = saved) }
                load(forceLongform = false)
            }
            viewModelScope.launch {
                lifecycleBus.events.collect { load(forceLongform = true) }
            }
        }

        fun refresh() {
            viewModelScope.launch {
                _state.update { it.copy(isRefreshing = true) }
                load(forceLongform = true)
            }
        }

        /** Reloads without the refresh indicator when the tab is shown again. */
        fun reloadOnReturn() {
            viewModelScope.launch { load(forceLongform = false) }
        }

        fun setSegment(segment: PublishTabSegment) {
            if (segment == _state.value.segment) return
            _state.update { it.copy(segment = segment) }
            viewModelScope.launch {
                publishTabCoordinator.saveSegment(segment)
                load(forceLongform = false)
            }
        }

        fun onSegmentSelected(segment: PublishTabSegment) = setSegment(segment)

        /** Applies a segment another screen asked for (e.g. after delivering a post). */
        fun consumePendingSegment() {
            publishTabCoordinator.consumeSegment()?.let { setSegment(it) }
        }

        fun closeCurrentDraft() {
            currentSocialDraftStore.closeCurrentExplicitly()
        }

        fun dismissLongformLoadError() {
            longformStore.clearLoadError()
            _state.update { it.copy(longformLoadError = null) }
        }

        fun session(sessionId: String): CaptionPublishSessionEntity? = sessionsById[sessionId]

        /** Loads the draft's resume payload; [onResult] gets null when it can't be opened. */
        fun openShortPostDraft(
            sessionId: String,
            onResult: (CaptionPublishHistoryResumePayload?) -> Unit,
        ) {
            if (_state.value.isOpeningDraft) return
            viewModelScope.launch {
                _state.update { it.copy(isOpeningDraft = true) }
                val payload = runCatching { resumeBuilder.buildPayload(sessionId) }.getOrNull()
                _state.update { it.copy(isOpeningDraft = false) }
                onResult(payload)
            }
        }

        fun deleteShortPost(sessionId: String) {
            viewModelScope.launch {
                historyStore.deleteSession(sessionId)
                if (currentDraftId.value == sessionId) currentSocialDraftStore.clearCurrent()
                load(forceLongform = false)
            }
        }

        fun deleteLongform(token: String) {
            viewModelScope.launch {
                val authToken = tokenStore.accessTokenFlow.first().orEmpty()
                val result = runCatching { articleDraftClient.deleteDraft(token, authToken) }
                if (result.isSuccess) {
                    longformStore.removeDraft(token)
                    localDraftStore.localDraftId(token)?.let { localDraftStore.remove(it) }
                    lifecycleBus.notifyChanged()
                } else {
                    _state.update { it.copy(errorMessage = result.exceptionOrNull()?.message) }
                }
                load(forceLongform = false)
            }
        }

        fun deleteRows(rows: List<PublishHistoryRowSnapshot>) {
            rows.forEach { row ->
                when (row.kind) {
                    PublishHistoryRowSnapshot.Kind.SHORT_POST -> row.shortPostSessionId?.let { deleteShortPost(it) }
                    PublishHistoryRowSnapshot.Kind.LONGFORM -> row.longformItem?.token?.let { deleteLongform(it) }
                }
            }
        }

        private suspend fun load(forceLongform: Boolean) {
            val segment = _state.value.segment
            longformStore.reload(force = forceLongform)
            val undelivered = historyStore.fetchUndeliveredSessions()
            val copyPublished = historyStore.fetchCopyPublishedDraftIds()
            val sessions =
                when (segment) {
                    PublishTabSegment.DRAFTS ->
                        PublishHistoryShortPostSegmentFilter.draftSessions(undelivered, copyPublished)
                    PublishTabSegment.PUBLISHED ->
                        PublishHistoryShortPostSegmentFilter.publishedSessions(
                            historyStore.fetchDeliveredSessions(),
                            undelivered,
                            copyPublished,
                        )
                }
            val memoirTokens =
                memoirGenerationStore.allNewestFirst().mapNotNull { it.publishedDraftToken }.toSet()
            val rows =
                PublishHistoryFeedAssembly.rows(
                    segment = segment,
                    shortPostSessions = sessions,
                    longformItems = longformStore.itemsFor(segment),
                    currentDraftId = currentDraftId.value,
                    historyStore = historyStore,
                    isLongformCharged = creditChargedStore::isCharged,
                    longformCreditsPaid = { token -> creditChargedStore.credits(forToken = token) },
                    memoirDraftTokens = memoirTokens,
                )
            if (segment != _state.value.segment) return
            sessionsById = sessions.associateBy { it.id }
            val longform = longformStore.state.value
            _state.update {
                it.copy(
                    sections = PublishHistoryFeedAssembly.monthSections(rows),
                    isInitialLoading = false,
                    isRefreshing = false,
                    longformLoadError = longform.loadError,
                    showsLongformLoadingFooter = longform.isLoading && !longform.hasLoadedOnce,
                )
            }
        }
    }
