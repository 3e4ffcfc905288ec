/*
 * Turns the view model's setEnding into a plain callback taking one EndingStyle value.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.EndingStyle

internal class SetEnding(private val viewModel: StylePersonaQuestionnaireViewModel) : (EndingStyle) -> Unit {
    override fun invoke(style: EndingStyle) = viewModel.setEnding(style)
}
