/*
 * Maps caption angle and voice preset choices to the string resource ids that label them in the
 * UI. Each lookup is a when expression over its enum with no else branch, so adding an enum value
 * stops compilation until a label is added here.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.SocialCaptionAngle
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset

object SocialCaptionUILabels {
    @StringRes
    fun angleRes(angle: SocialCaptionAngle): Int = when (angle) {
        SocialCaptionAngle.AUTO -> R.string.social_caption_angle_auto
        SocialCaptionAngle.CONTRAST -> R.string.social_caption_angle_contrast
        SocialCaptionAngle.SUSPENSE -> R.string.social_caption_angle_suspense
        SocialCaptionAngle.DETAIL -> R.string.social_caption_angle_detail
        SocialCaptionAngle.LISTICLE -> R.string.social_caption_angle_listicle
    }

    @StringRes
    fun voiceRes(preset: SocialVoicePreset): Int = when (preset) {
        SocialVoicePreset.NATURAL -> R.string.social_caption_voice_natural
        SocialVoicePreset.LIKE_ME -> R.string.social_caption_voice_like_me
        SocialVoicePreset.RESTRAINED -> R.string.social_caption_voice_restrained
        SocialVoicePreset.PLAYFUL -> R.string.social_caption_voice_playful
        // The LITERARY_YOUTH value uses the resource key ending in literary, not one that matches
        // the enum name.
        SocialVoicePreset.LITERARY_YOUTH -> R.string.social_caption_voice_literary
        SocialVoicePreset.POET -> R.string.social_caption_voice_poet
    }
}
