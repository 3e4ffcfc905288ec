/*
 * Models the body of a caption-generation request as a kotlinx.serialization data class, so one
 * value holds every input the caption service takes. The platform and batch context say what the
 * caption is for. The tone profile, negative constraints and dropped hashtags shape its style.
 * Optional fields carry voice, layout, few-shot, billing, product and refine options.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.AntiRepeatPayload
import com.sysatra.feature.socialpublish.domain.PhotoBatchCaptionContext
import com.sysatra.feature.socialpublish.domain.SocialCaptionRefinePayload
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionV2APIRequest(
    val platform: SocialPlatform,
    @SerialName("batch_context") val batchContext: PhotoBatchCaptionContext,
    @SerialName("style_profile_tone_only") val styleProfileToneOnly: String,
    @SerialName("negative_style_constraints") val negativeStyleConstraints: List<String>,
    @SerialName("dropped_hashtags") val droppedHashtags: List<String>,
    @SerialName("caption_angle") val captionAngle: String? = null,
    @SerialName("voice_preset") val voicePreset: String? = null,
    @SerialName("fun_level") val funLevel: Int? = null,
    @SerialName("name_policy") val namePolicy: String? = null,
    @SerialName("self_present_in_selection") val selfPresentInSelection: Boolean? = null,
    @SerialName("anti_repeat") val antiRepeat: AntiRepeatPayload? = null,
    @SerialName("target_body_chars") val targetBodyChars: Int? = null,
    @SerialName("billing_mode") val billingMode: String? = null,
    @SerialName("expected_credits") val expectedCredits: Int? = null,
    @SerialName("new_vl_count") val newVLCount: Int? = null,
    @SerialName("caption_enhancement") val captionEnhancement: Boolean? = null,
    @SerialName("few_shot_examples") val fewShotExamples: List<String>? = null,
    @SerialName("few_shot_tone_examples") val fewShotToneExamples: List<String>? = null,
    @SerialName("layout_style") val layoutStyle: String? = null,
    @SerialName("caption_archetype") val captionArchetype: String? = null,
    @SerialName("detail_level") val detailLevel: String? = null,
    @SerialName("persona_prompt") val personaPrompt: String? = null,
    @SerialName("product_mode") val productMode: String? = null,
    @SerialName("variant_angle_presets") val variantAnglePresets: List<VariantAnglePreset>? = null,
    val products: List<SelectedProductContext>? = null,
    val refine: SocialCaptionRefinePayload? = null,
)
