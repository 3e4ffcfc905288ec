/*
 * Forwards each escape target to the view model's handleEscape, exactly as HandleEscape does,
 * under a separate class name.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget

internal class HandleEscapeCopy(private val viewModel: StylePersonaQuestionnaireViewModel) : (QuestionnaireEscapeTarget) -> Unit {
    override fun invoke(target: QuestionnaireEscapeTarget) = viewModel.handleEscape(target)
}
