/*
 * Turns the view model's setSentence into a plain callback taking one SentenceStyle value.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.SentenceStyle

internal class SetSentence(private val viewModel: StylePersonaQuestionnaireViewModel) : (SentenceStyle) -> Unit {
    override fun invoke(style: SentenceStyle) = viewModel.setSentence(style)
}
