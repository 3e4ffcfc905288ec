/*
 * Drives the timeline's weak-suggestion card and style-learning flag, exposing both through one
 * StateFlow. Each refresh first asks the scan coordinator to refresh the recommendation. It then
 * rereads the coordinator's cache and drops the result if any member already has a confirmed
 * published rendition. Finally it merges that result with the style-learning status. Dismissal and
 * media-id lookup both work from whatever recommendation the state currently holds.
 */
package com.sysatra.feature.socialpublish.ui

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sysatra.feature.socialpublish.domain.PublishRecommendation
import com.sysatra.feature.socialpublish.domain.SocialPublishWeakSuggestReconcile
import com.sysatra.feature.socialpublish.service.SocialPublishRecommendationService
import com.sysatra.feature.socialpublish.service.SocialPublishScanCoordinator
import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SocialPublishTimelineViewModel @Inject constructor(
    private val scanCoordinator: SocialPublishScanCoordinator,
    private val recommendationService: SocialPublishRecommendationService,
    private val styleProfileRebuildService: StyleProfileRebuildService,
) : ViewModel() {
    /**
     * Starts with no recommendation and with cold start set to true until the first reload
     * completes.
     */
    private val _state = MutableStateFlow(SocialPublishTimelineUiState())
    val state: StateFlow<SocialPublishTimelineUiState> = _state.asStateFlow()

    /** 时间线出现时刷新弱建议与学习状态。 */
    fun onTimelineAppear() {
        refreshWeakSuggest(skipIfAlreadyResolved = false)
    }

    /**
     * 先让 coordinator 刷新弱建议，再从缓存重新加载界面状态。
     * @param skipIfAlreadyResolved 原样传给 coordinator 的 refreshWeakRecommendation。
     */
    fun refreshWeakSuggest(skipIfAlreadyResolved: Boolean = false) {
        // The coordinator refresh and the cache reload run in order inside one coroutine, so the
        // reload reads the refreshed cache. Overlapping calls launch separate coroutines, and
        // whichever finishes last sets the state.
        viewModelScope.launch {
            scanCoordinator.refreshWeakRecommendation(skipIfAlreadyResolved = skipIfAlreadyResolved)
            reloadWeakSuggestFromCache()
        }
    }

    private suspend fun reloadWeakSuggestFromCache() {
        // Declared as var because it is set to null below when the suggestion overlaps published
        // content.
        var weak = scanCoordinator.reloadFromCache()
        // 弱建议的成员已有已确认发布的版本时，丢弃缓存的建议
        if (weak != null &&
            SocialPublishWeakSuggestReconcile.intersectsPublished(
                weak.memberRefs,
                recommendationService.confirmedRenditionRefs(),
            )
        ) {
            // The suggestion is discarded through the coordinator as well as locally, so a group
            // whose members are already published is not shown.
            scanCoordinator.discardCachedRecommendation()
            weak = null
        }
        // The status is loaded even when there is no recommendation, so the cold-start flag is
        // refreshed on every reload.
        val summary = styleProfileRebuildService.loadStyleLearningStatus()
        // Both fields are replaced together in one atomic update.
        _state.update {
            it.copy(
                weakRecommendation = weak,
                styleLearningIsColdStart = summary.isColdStart,
            )
        }
    }

    fun dismissWeakSuggest() {
        // Returns without launching when nothing is shown. The group id is captured now, so a
        // later state change cannot alter which group gets dismissed.
        val groupId = _state.value.weakRecommendation?.groupId ?: return
        viewModelScope.launch {
            scanCoordinator.dismissWeakSuggest(groupId)
            // State is cleared only after the coordinator call completes, so the card stays
            // visible until then.
            _state.update { it.copy(weakRecommendation = null) }
        }
    }

    /** 只取建议张数以内的成员来解析媒体 id。 */
    suspend fun mediaIdsForWeakRecommendation(): List<Long> {
        val recommendation = _state.value.weakRecommendation ?: return emptyList()
        // take caps the list. For example, 6 member refs with suggestedImageCount 4 pass only the
        // first 4. A count above the list size passes all of them, and 0 passes none.
        val limitedRecommendation = recommendation.copy(
            memberRefs = recommendation.memberRefs.take(recommendation.suggestedImageCount),
        )
        return recommendationService.mediaIdsForRecommendation(limitedRecommendation)
    }
}
