/*
 * Drives starting a longform article draft from an album and exposes the result as one StateFlow
 * of UI state. bind and the setters fill in the album and options. runCollab checks for a stored
 * token, asks the draft client to create a draft with auto generation, then either shows a variant
 * picker or opens the returned compose URL. applyVariant only works after runCollab has stored a
 * pending draft; it hands that draft and the chosen variant to the orchestrator and opens the
 * resulting URL.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.CreateArticleDraftFromAlbumRequest
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import com.sysatra.feature.socialpublish.service.LongformComposeUrl
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 长文协作入口 ViewModel。
 */
@HiltViewModel
class LongformCollabEntryViewModel @Inject constructor(
    private val client: ArticleDraftClient,
    private val orchestrator: LongformArticleOrchestrator,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(LongformCollabEntryUiState())
    val state: StateFlow<LongformCollabEntryUiState> = _state.asStateFlow()

    /**
     * Installs a callback on the client that restores the session through the repository, then
     * reads the stored access token again, falling back to an empty string when none is stored.
     */
    fun wireTokenRefresher() {
        client.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken().orEmpty()
        }
    }

    /**
     * Only the three album fields are replaced; topic, template, preset and length keep their
     * current values.
     */
    fun bind(albumId: String, albumTitle: String, photoCount: Int) {
        _state.update {
            it.copy(
                albumId = albumId,
                albumTitle = albumTitle,
                photoCount = photoCount,
            )
        }
    }

    fun setTopic(value: String) = _state.update { it.copy(topic = value) }
    fun setTemplate(value: String) = _state.update { it.copy(template = value) }
    fun setTargetPreset(value: String) = _state.update { it.copy(targetPreset = value) }
    /**
     * Clamped to 500..5000: at 4800 with delta +500 the sum 5300 becomes 5000; at 600 with delta
     * -500 the sum 100 becomes 500.
     */
    fun adjustTargetLength(delta: Int) {
        _state.update { it.copy(targetTextLength = (it.targetTextLength + delta).coerceIn(500, 5000)) }
    }

    fun dismissVariantPicker() = _state.update { it.copy(showVariantPicker = false) }

    fun runCollab(
        onOpenUrl: (String) -> Unit,
        onDismiss: () -> Unit,
    ) {
        // Snapshot taken before launching, so the request uses the options as they were at call
        // time, not later edits.
        val cur = _state.value
        if (cur.isRunning || cur.albumId.isBlank()) return
        viewModelScope.launch {
            val token = tokenStore.getAccessToken()
            // A missing token only sets an error notice; isRunning is never raised on this path.
            if (token.isNullOrBlank()) {
                _state.update { it.copy(errorNotice = LongformNotice.Res(LongformArticleCopy.errorUnauthorizedRes())) }
                return@launch
            }
            // Clears any earlier error and variant list before the request so stale results are
            // not shown.
            _state.update { it.copy(isRunning = true, progressNotice = LongformNotice.Res(LongformArticleCopy.collabImportingRes()), errorNotice = null, variants = emptyList()) }
            try {
                // A blank topic is sent as null rather than as whitespace.
                val topic = cur.topic.takeIf { it.isNotBlank() }
                val response =
                    client.createFromAlbum(
                        CreateArticleDraftFromAlbumRequest(
                            albumId = cur.albumId,
                            topic = topic,
                            title = null,
                            targetTextLength = cur.targetTextLength,
                            targetPreset = cur.targetPreset,
                            template = cur.template,
                            36,
                            autoGenerate = true,
                        ),
                        token,
                    )
                // pendingDraft is kept because applyVariant reads it later.
                _state.update { it.copy(pendingDraft = response.draft, progressNotice = LongformNotice.Res(LongformArticleCopy.collabProgressRes())) }
                // When variants come back, the flow stops here and waits for the picker; the
                // finally block still clears isRunning.
                if (!response.variants.isNullOrEmpty()) {
                    _state.update { it.copy(variants = response.variants, showVariantPicker = true) }
                    return@launch
                }
                // If normalize yields null, no URL is opened, the dialog stays, and no error is
                // shown.
                LongformComposeUrl.normalize(response.draft.composeURL)?.let {
                    onOpenUrl(it)
                    onDismiss()
                }
            } catch (error: ArticleDraftError) {
                _state.update { it.copy(errorNotice = error.notice()) }
            } catch (e: Exception) {
                _state.update { it.copy(errorNotice = LongformNotice.Res(LongformArticleCopy.errorTransportRes())) }
            } finally {
                // Runs for every outcome, including the early return after variants arrive;
                // progressNotice is left as is.
                _state.update { it.copy(isRunning = false) }
            }
        }
    }

    fun applyVariant(
        variant: LongformGenerateVariant,
        onOpenUrl: (String) -> Unit,
        onDismiss: () -> Unit,
    ) {
        // Does nothing when no draft is pending.
        val draft = _state.value.pendingDraft ?: return
        viewModelScope.launch {
            _state.update { it.copy(isRunning = true, progressNotice = LongformNotice.Res(LongformArticleCopy.progressApplyingRes()), showVariantPicker = false) }
            try {
                // Target length is read from the current state at this point, not from a snapshot.
                val response =
                    orchestrator.applyVariant(
                        draft = draft,
                        variant = variant,
                        targetTextLength = _state.value.targetTextLength,
                    )
                LongformComposeUrl.normalize(response.composeURL)?.let {
                    onOpenUrl(it)
                    onDismiss()
                }
            } catch (error: ArticleDraftError) {
                _state.update { it.copy(errorNotice = error.notice()) }
            } catch (e: Exception) {
                _state.update { it.copy(errorNotice = LongformNotice.Res(LongformArticleCopy.errorTransportRes())) }
            } finally {
                // Unlike runCollab, this also clears progressNotice.
                _state.update { it.copy(isRunning = false, progressNotice = null) }
            }
        }
    }
}
