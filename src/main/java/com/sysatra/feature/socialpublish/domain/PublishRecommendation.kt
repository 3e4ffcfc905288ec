/*
 * Holds one photo group's publish suggestion; PublishRecommendationCopy reads its scenario,
 * platform, image count and grid mode to pick its text.
 */
package com.sysatra.feature.socialpublish.domain

data class PublishRecommendation(
    val groupId: String,
    val memberRefs: List<String>,
    val previewThumbRefs: List<String>,
    val scenario: SocialPublishScenario,
    val primaryPlatform: SocialPlatform,
    val alternatePlatform: SocialPlatform? = null,
    val suggestedImageCount: Int,
    val momentsGridMode: MomentsGridMode? = null,
    val rationale: String = "",
    val groupAesthetic: Double,
)
