/*
 * Loads the publish hub screen's data and exposes it as one state flow. Each reload fetches the
 * active hub's recommendations, looks up the active persona and its style-learning summary, and
 * builds rows of preview images. It then writes all of this in a single state update. `init`
 * starts the first, non-refreshing load, and later calls come from the UI.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.feature.socialpublish.service.ActivePersonaStore
import com.sysatra.feature.socialpublish.service.SocialPublishRecommendationService
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 发布主页 ViewModel：加载推荐及其缩略图、当前组合档名称与风格学习状态。
 */
@HiltViewModel
class SocialPublishHubViewModel @Inject constructor(
    private val recommendationService: SocialPublishRecommendationService,
    private val styleProfileRebuildService: StyleProfileRebuildService,
    private val activePersonaStore: ActivePersonaStore,
    private val database: SysaTraDatabase,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only `state` below.
     */
    private val _state = MutableStateFlow(SocialPublishHubUiState())
    val state: StateFlow<SocialPublishHubUiState> = _state.asStateFlow()

    init { reload(refreshing = false) }

    fun reload(refreshing: Boolean = true) {
        viewModelScope.launch {
            // This is true only for an initial load when a cached hub already exists. In that case
            // the full-screen loading flag stays false, for example refreshing=false with a cache
            // gives isLoading=false and isRefreshing=false.
            val hasImmediate = !refreshing && recommendationService.cachedActiveHub() != null
            _state.update { it.copy(isLoading = !refreshing && !hasImmediate, isRefreshing = refreshing) }
            // A refresh calls `reloadActiveHub`; every other load goes through `loadActiveHub`.
            val hub = if (refreshing) recommendationService.reloadActiveHub()
                      else recommendationService.loadActiveHub()
            val activeId = activePersonaStore.activeId()
            val styleSummary = styleProfileRebuildService.loadStyleLearningStatus(activeId)
            val activeEntity = activeId?.let { database.stylePersonaDao().getById(it) }
            // 当前 id 对应的组合档已不存在时清除，名称回退为"默认发布"
            if (activeId != null && activeEntity == null) {
                activePersonaStore.clearActiveId()
            }
            // This yields the persona's emoji, a space, then its display name. It falls back to
            // "默认发布" when there is no active id or the id was stale.
            val activePersonaName = activeEntity?.let { "${it.emoji} ${it.displayName}" } ?: "默认发布"
            // Recommendations are resolved one after another, and each row keeps at most the first
            // three records as preview URIs (fewer if fewer exist).
            val rows = hub.recommendations.map { recommendation ->
                val records = recommendationService.recordsForRecommendation(recommendation)
                HubRecommendationRow(
                    recommendation = recommendation,
                    previewUris = records.take(3).map { record -> Uri.parse(record.uri) },
                )
            }
            // Both progress flags are cleared here whichever mode started the load.
            _state.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    recommendations = rows,
                    window = when (hub.window) {
                        // The `when` has no else branch, so each service window value must be
                        // mapped to a UI window.
                        SocialPublishRecommendationService.ActiveHubWindow.TODAY -> HubRecommendationWindow.TODAY
                        SocialPublishRecommendationService.ActiveHubWindow.RECENT_DAYS -> HubRecommendationWindow.RECENT_DAYS
                    },
                    styleStatus = styleSummary,
                    activePersonaName = activePersonaName,
                )
            }
        }
    }

    /** 取推荐关联的 mediaId 列表。 */
    suspend fun mediaIdsForRecommendation(row: HubRecommendationRow): List<Long> {
        // This is `suspend`, so callers must run it from a coroutine.
        return recommendationService.mediaIdsForRecommendation(row.recommendation)
    }
}
