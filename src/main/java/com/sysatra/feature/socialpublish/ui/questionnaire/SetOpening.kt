/*
 * Turns the view model's setOpening into a plain callback taking one OpeningStyle value.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.OpeningStyle

internal class SetOpening(private val viewModel: StylePersonaQuestionnaireViewModel) : (OpeningStyle) -> Unit {
    override fun invoke(style: OpeningStyle) = viewModel.setOpening(style)
}
