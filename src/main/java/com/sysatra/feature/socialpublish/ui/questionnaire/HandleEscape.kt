/*
 * Adapts handleEscape into a one-argument function value; each call passes the escape target
 * straight to the view model.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget

internal class HandleEscape(private val viewModel: StylePersonaQuestionnaireViewModel) : (QuestionnaireEscapeTarget) -> Unit {
    override fun invoke(target: QuestionnaireEscapeTarget) = viewModel.handleEscape(target)
}
