/*
 * Calls the view model's selectCustom with the given escape target, matching SelectCustom call for
 * call.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget

internal class SelectCustomCopy(private val viewModel: StylePersonaQuestionnaireViewModel) : (QuestionnaireEscapeTarget) -> Unit {
    override fun invoke(target: QuestionnaireEscapeTarget) = viewModel.selectCustom(target)
}
