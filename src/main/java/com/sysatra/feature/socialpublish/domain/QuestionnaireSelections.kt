/*
 * Holds a user's serializable publishing questionnaire answers, each with a default, and reports
 * whether the style answers still match those defaults.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills in a missing field with its
 * default when decoding.
 */
@Serializable
data class QuestionnaireSelections(
    val contentFocus: PublishContentFocus = PublishContentFocus.DAILY,
    val audience: PublishAudience = PublishAudience.FRIENDS,
    val captionArchetype: SocialCaptionArchetype = SocialCaptionArchetype.NATURAL_POST,
    val preferredLength: PersonaLengthPreference = PersonaLengthPreference.STANDARD,
    val openingStyle: OpeningStyle = OpeningStyle.STRAIGHTFORWARD,
    val sentenceStyle: SentenceStyle = SentenceStyle.MIXED,
    val voicePreset: SocialVoicePreset = SocialVoicePreset.NATURAL,
    val endingStyle: EndingStyle = EndingStyle.PLAIN,
    val taboos: List<PublishTaboo> = emptyList(),
    val emojiDensity: EmojiDensity = EmojiDensity.LIGHT,
    val favoriteAuthorRaw: String? = null,
) {
    /**
     * True only when each style field equals its constructor default and taboos is empty. Changing
     * only contentFocus, audience or favoriteAuthorRaw still returns true, but adding one taboo
     * returns false.
     */
    fun isLightweightPath(): Boolean =
        captionArchetype == SocialCaptionArchetype.NATURAL_POST &&
            preferredLength == PersonaLengthPreference.STANDARD &&
            openingStyle == OpeningStyle.STRAIGHTFORWARD &&
            sentenceStyle == SentenceStyle.MIXED &&
            voicePreset == SocialVoicePreset.NATURAL &&
            endingStyle == EndingStyle.PLAIN &&
            taboos.isEmpty() &&
            emojiDensity == EmojiDensity.LIGHT
}
