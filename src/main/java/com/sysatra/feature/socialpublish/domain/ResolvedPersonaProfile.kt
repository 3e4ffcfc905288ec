package com.sysatra.feature.socialpublish.domain

/**
 * The concrete persona value-object resolved from the publish questionnaire.
 */
data class ResolvedPersonaProfile(
    val contentFocus: PublishContentFocus,
    val audience: PublishAudience,
    val captionArchetype: SocialCaptionArchetype,
    val layoutStyle: SocialCaptionLayoutStyle,
    val detailLevel: SocialCaptionDetailLevel,
    val preferredLength: PersonaLengthPreference,
    val voicePreset: SocialVoicePreset,
    /** Always-avoid rules derived from the questionnaire answers. */
    val questionnaireNegativeConstraints: List<String>,
    /** A short, human-readable persona summary. */
    val personaPrompt: String,
)
