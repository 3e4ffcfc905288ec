/*
 * Loads the signed-in user's long-form article drafts through the draft client and publishes them,
 * with loading and notice state, as a StateFlow for the UI. Construction installs a token
 * refresher on the client and then starts the first load. Both reload and delete read the stored
 * access token first and stop early when it is missing or blank. Draft-specific errors become
 * their own notice, and any other exception becomes a generic transport notice.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.service.ArticleDraftClient
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class LongformDraftListViewModel
    @Inject
    constructor(
        private val client: ArticleDraftClient,
        private val tokenStore: AuthTokenStore,
        private val repository: SysaTraRepository,
    ) : ViewModel() {
        private val _state = MutableStateFlow(LongformDraftListUiState())
        val state: StateFlow<LongformDraftListUiState> = _state.asStateFlow()

        init {
            // The refresher restores the session through the repository, then returns the stored
            // access token, or an empty string when none is stored. It is assigned before reload()
            // so it is in place before the first request is launched.
            client.tokenRefresher = {
                repository.restoreSession()
                tokenStore.getAccessToken().orEmpty()
            }
            reload()
        }

        fun reload() {
            viewModelScope.launch {
                // A blank token counts as missing: no request is sent, loading is cleared and the
                // unauthorized notice is shown.
                val token = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() }
                if (token == null) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            notice = LongformNotice.Res(LongformArticleCopy.errorUnauthorizedRes()),
                        )
                    }
                    return@launch
                }
                // Each reload clears the previous notice before fetching.
                _state.update { it.copy(isLoading = true, notice = null) }
                try {
                    // Blank titles are filtered out first, so the title key is true for every
                    // remaining item and the order comes down to updatedAtISO, newest first. Those
                    // values are compared as plain strings.
                    val drafts =
                        client
                            .listDrafts(authToken = token)
                            .filter { it.title.isNotBlank() }
                            .sortedWith(
                                compareByDescending<ArticleDraftListItem> { it.title.isNotBlank() }
                                    .thenByDescending { it.updatedAtISO },
                            )
                    // The list is replaced as a whole, and the notice stays null from the earlier
                    // update.
                    _state.update { it.copy(isLoading = false, drafts = drafts) }
                } catch (err: ArticleDraftError) {
                    // The specific catch must come before the generic one, or draft errors would
                    // fall into the transport branch.
                    _state.update { it.copy(isLoading = false, notice = err.notice()) }
                } catch (_: Exception) {
                    _state.update {
                        it.copy(
                            isLoading = false,
                            notice = LongformNotice.Res(LongformArticleCopy.errorTransportRes()),
                        )
                    }
                }
            }
        }

        // Here token is the draft's token, not the auth token. Without an access token the call
        // returns silently, leaving state untouched.
        fun deleteDraft(token: String) {
            viewModelScope.launch {
                val accessToken =
                    tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: return@launch
                try {
                    client.deleteDraft(draftToken = token, authToken = accessToken)
                    // Drafts are removed locally only after the server call returns without
                    // throwing. If no draft has that token, the list is unchanged.
                    _state.update { s ->
                        s.copy(drafts = s.drafts.filterNot { it.token == token })
                    }
                } catch (err: ArticleDraftError) {
                    // On failure the list is kept as it was and only the notice changes.
                    _state.update { it.copy(notice = err.notice()) }
                } catch (_: Exception) {
                    _state.update {
                        it.copy(notice = LongformNotice.Res(LongformArticleCopy.errorTransportRes()))
                    }
                }
            }
        }
    }
