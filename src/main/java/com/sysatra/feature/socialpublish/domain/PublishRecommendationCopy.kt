/*
 * Maps a recommendation to Android string resource IDs for its rationale, and gives fixed IDs for
 * the weak-suggestion card's title and actions.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.R

object PublishRecommendationCopy {

    /**
     * Chooses the text by scenario; the when has no else, so adding a scenario breaks compilation
     * until it gets a branch here.
     */
    fun localizedRationaleRes(recommendation: PublishRecommendation): Int = when (recommendation.scenario) {
        SocialPublishScenario.MILESTONE ->
            if (recommendation.momentsGridMode == MomentsGridMode.NINE) {
                R.string.social_weak_rationale_milestone_nine
            } else {
                R.string.social_weak_rationale_milestone_grid
            }

        SocialPublishScenario.DAILY ->
            if (recommendation.suggestedImageCount <= MomentsGridMode.SINGLE.imageCount) {
                R.string.social_weak_rationale_daily_single
            } else {
                R.string.social_weak_rationale_daily_group
            }

        SocialPublishScenario.TRAVEL ->
            if (recommendation.primaryPlatform == SocialPlatform.XIAOHONGSHU) {
                R.string.social_weak_rationale_travel_xhs
            } else {
                R.string.social_weak_rationale_travel_moments
            }

        SocialPublishScenario.FOOD_PLACE ->
            R.string.social_weak_rationale_food

        SocialPublishScenario.PARENTING ->
            R.string.social_weak_rationale_parenting
    }

    fun weakSuggestSelectPhotosActionRes(): Int = R.string.social_weak_suggest_select_photos

    fun weakSuggestLearnStyleActionRes(): Int = R.string.social_weak_suggest_learn_style

    fun weakSuggestCardTitleRes(): Int = R.string.social_weak_suggest_card_title
}
