/*
 * Timeline screen state holding the shown weak recommendation, which is null when there is none,
 * and the style-learning cold-start flag.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.PublishRecommendation

data class SocialPublishTimelineUiState(
    val weakRecommendation: PublishRecommendation? = null,
    /** 风格学习是否处于冷启动 */
    val styleLearningIsColdStart: Boolean = true,
)
