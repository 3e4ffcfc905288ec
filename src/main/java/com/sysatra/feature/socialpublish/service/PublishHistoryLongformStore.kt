/*
 * Caches the long-form article lists for two tabs, drafts and published, in one StateFlow that
 * callers can observe. reload fetches both segments through the client using the stored access
 * token. It keeps from each response only the items whose lifecycle matches that segment. After
 * one successful load it makes no further requests unless forced. The constructor gives the client
 * a token refresher, and removeDraft and clearLoadError change the cached state in memory without
 * any request.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.socialpublish.domain.ArticleDraftError
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftListSegment
import com.sysatra.feature.socialpublish.domain.LongformArticleCopy
import com.sysatra.feature.socialpublish.domain.LongformNotice
import com.sysatra.feature.socialpublish.domain.PublishTabSegment
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Publish 历史：长文草稿列表拉取缓存。 */
@Singleton
class PublishHistoryLongformStore @Inject constructor(
    private val client: ArticleDraftClient,
    private val tokenStore: AuthTokenStore,
    private val repository: SysaTraRepository,
) {
    /**
     * hasLoadedOnce is set after any finished attempt, including failures and the no-token case,
     * so it does not mean the lists were loaded successfully.
     */
    data class State(
        val draftItems: List<ArticleDraftListItem> = emptyList(),
        val publishedItems: List<ArticleDraftListItem> = emptyList(),
        val isLoading: Boolean = false,
        val loadError: LongformNotice? = null,
        val hasLoadedOnce: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        /**
         * The refresher restores the session first, so the token read afterwards is the one that
         * restoration produced.
         */
        client.tokenRefresher = {
            repository.restoreSession()
            tokenStore.getAccessToken().orEmpty()
        }
    }

    /**
     * Returns a one-time snapshot of the current list, so callers see no later updates.
     */
    fun itemsFor(segment: PublishTabSegment): List<ArticleDraftListItem> =
        when (segment) {
            PublishTabSegment.DRAFTS -> _state.value.draftItems
            PublishTabSegment.PUBLISHED -> _state.value.publishedItems
        }

    suspend fun reload(force: Boolean = false) {
        // A missing or blank token resets the state to empty lists with no error and hasLoadedOnce
        // set, and makes no request.
        val t = tokenStore.getAccessToken()?.takeIf { it.isNotBlank() } ?: run {
            _state.update {
                State(
                    draftItems = emptyList(),
                    publishedItems = emptyList(),
                    isLoading = false,
                    loadError = null,
                    hasLoadedOnce = true,
                )
            }
            return
        }
        val prior = _state.value
        // A previous load that succeeded returns here, while force=true or a stored error leads to
        // a refetch.
        if (prior.hasLoadedOnce && !force && prior.loadError == null) {
            return
        }
        // 仅首次加载时显示加载状态
        if (!prior.hasLoadedOnce) {
            _state.update { it.copy(isLoading = true) }
        }
        // Clears any old error before the requests so a retry does not keep showing the previous
        // notice.
        _state.update { it.copy(loadError = null) }
        try {
            // The two requests run one after the other, so if this one throws, the published list
            // is never requested and the cached lists stay as they were.
            val draftPool = client.listDrafts(t, ArticleDraftListSegment.DRAFTS)
            // Filtering drops any item whose lifecycle belongs to the other tab.
            val draftsOnly = draftPool.filter { !it.draftLifecycle.isPublishedSegment }
            val publishedPool = client.listDrafts(t, ArticleDraftListSegment.PUBLISHED)
            val publishedOnly = publishedPool.filter { it.draftLifecycle.isPublishedSegment }
            _state.update {
                it.copy(
                    draftItems = draftsOnly,
                    publishedItems = publishedOnly,
                    isLoading = false,
                    loadError = null,
                    hasLoadedOnce = true,
                )
            }
        } catch (e: ArticleDraftError) {
            _state.update { it.copy(isLoading = false, loadError = e.notice(), hasLoadedOnce = true) }
        } catch (e: CancellationException) {
            // Cancellation only turns off loading and is rethrown so the coroutine cancels
            // normally. This catch must come before the Exception catch, because
            // CancellationException is itself an Exception.
            _state.update { it.copy(isLoading = false) }
            throw e
        } catch (_: Exception) {
            // Any other failure is shown as a generic transport notice.
            _state.update {
                it.copy(
                    isLoading = false,
                    loadError = LongformNotice.Res(LongformArticleCopy.errorTransportRes()),
                    hasLoadedOnce = true,
                )
            }
        }
    }

    /** 从内存缓存中剔除指定 token 的条目。 */
    fun removeDraft(token: String) {
        // Removes the token from both lists because an item may be in either.
        _state.update { s ->
            s.copy(
                draftItems = s.draftItems.filter { it.token != token },
                publishedItems = s.publishedItems.filter { it.token != token },
            )
        }
    }

    fun clearLoadError() {
        _state.update { it.copy(loadError = null) }
    }
}
