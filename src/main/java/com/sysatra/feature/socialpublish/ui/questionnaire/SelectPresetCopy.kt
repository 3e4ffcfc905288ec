/*
 * Calls the view model's selectPreset with the given escape target, matching SelectPreset call for
 * call.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget

internal class SelectPresetCopy(private val viewModel: StylePersonaQuestionnaireViewModel) : (QuestionnaireEscapeTarget) -> Unit {
    override fun invoke(target: QuestionnaireEscapeTarget) = viewModel.selectPreset(target)
}
