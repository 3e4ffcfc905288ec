/*
 * Forwards the emoji string, unvalidated here, to the view model's setEmoji.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

internal class SetEmoji(private val viewModel: StylePersonaQuestionnaireViewModel) : (String) -> Unit {
    override fun invoke(emoji: String) = viewModel.setEmoji(emoji)
}
