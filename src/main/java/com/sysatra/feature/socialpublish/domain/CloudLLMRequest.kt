/*
 * Holds the inputs of one request as a single serializable value: platform, topic, image digests
 * and tone text are required, and every other field has a default.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * Decoding needs only platform, topic, imageDigests and styleProfileToneOnly; any absent field
 * takes its default, null or an empty list, and with Json's default configuration, fields still
 * equal to their defaults are left out when encoding.
 */
@Serializable
data class CloudLLMRequest(
    val platform: SocialPlatform,
    val scenario: SocialPublishScenario? = null,
    val topic: String,
    val imageDigests: List<ImageTextDigest>,
    val styleProfileToneOnly: String,
    val negativeStyleConstraints: List<String> = emptyList(),
    val fewShotPositives: List<String>? = null,
    val droppedHashtags: List<String> = emptyList(),
    val generationMode: SocialCaptionGenerationMode? = null,
    val captionAngle: SocialCaptionAngle? = null,
    val voicePreset: SocialVoicePreset? = null,
    val funLevel: SocialCaptionFunLevel? = null,
    val realContextHints: List<String>? = null,
    /** 发布场景专用事实短行。 */
    val publishContextLines: List<String>? = null,
    val namePolicy: CaptionNamePolicy? = null,
    val selfPresentInSelection: Boolean? = null
)
