/*
 * Holds the settings for one caption generation request; every field has a default, so calling the
 * constructor with no arguments gives variant mode, automatic angle, natural voice, balanced fun
 * level, default body length, and no refinements, hints, freshness tier or overrides.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoded input may leave any field out and it takes the
 * default shown here.
 */
@Serializable
data class SocialCaptionGenerationOptions(
    val mode: SocialCaptionGenerationMode = SocialCaptionGenerationMode.VARIANTS,
    val angle: SocialCaptionAngle = SocialCaptionAngle.AUTO,
    val voicePreset: SocialVoicePreset = SocialVoicePreset.NATURAL,
    val funLevel: SocialCaptionFunLevel = SocialCaptionFunLevel.BALANCED,
    val targetBodyLength: SocialCaptionTargetBodyLength = SocialCaptionTargetBodyLength.DEFAULT,
    val refineDirections: List<SocialCaptionRefineDirection> = emptyList(),
    val anchoredRefine: SocialCaptionAnchoredRefine? = null,
    val captionEnhancement: Boolean = false,
    val realContextHints: List<String> = emptyList(),
    val freshnessTier: CaptionFreshnessTier? = null,
    /** When set, overrides the selected archetype. */
    val archetypeOverride: SocialCaptionArchetype? = null,
    /** When set, overrides the selected detail level. */
    val detailLevelOverride: SocialCaptionDetailLevel? = null
)
