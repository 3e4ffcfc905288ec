/*
 * Turns the view model's setVoice into a plain callback taking a single SocialVoicePreset
 * argument.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.SocialVoicePreset

internal class SetVoice(private val viewModel: StylePersonaQuestionnaireViewModel) : (SocialVoicePreset) -> Unit {
    override fun invoke(voice: SocialVoicePreset) = viewModel.setVoice(voice)
}
