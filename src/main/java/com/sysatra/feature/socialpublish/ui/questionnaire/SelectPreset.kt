/*
 * Wraps selectPreset as a callback taking an escape target, which it hands to the view model
 * without checks.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.QuestionnaireEscapeTarget

internal class SelectPreset(private val viewModel: StylePersonaQuestionnaireViewModel) : (QuestionnaireEscapeTarget) -> Unit {
    override fun invoke(target: QuestionnaireEscapeTarget) = viewModel.selectPreset(target)
}
