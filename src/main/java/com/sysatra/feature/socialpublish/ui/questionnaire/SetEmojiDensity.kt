/*
 * Turns the view model's setEmojiDensity into a plain callback taking one EmojiDensity value.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.EmojiDensity

internal class SetEmojiDensity(private val viewModel: StylePersonaQuestionnaireViewModel) : (EmojiDensity) -> Unit {
    override fun invoke(density: EmojiDensity) = viewModel.setEmojiDensity(density)
}
