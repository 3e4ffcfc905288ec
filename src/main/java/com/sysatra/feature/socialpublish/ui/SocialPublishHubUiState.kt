package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.StyleProfileRebuildService

/**
 * 发布主页 UI 状态：推荐列表、推荐时间窗口、风格学习状态与当前组合档名称。
 */
data class SocialPublishHubUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val recommendations: List<HubRecommendationRow> = emptyList(),
    val window: HubRecommendationWindow = HubRecommendationWindow.TODAY,
    val styleStatus: StyleProfileRebuildService.StyleLearningStatusSummary =
        StyleProfileRebuildService.StyleLearningStatusSummary(
            totalSamples = 0,
            platformStatuses = emptyList(),
        ),
    val activePersonaName: String = "默认发布",
)
