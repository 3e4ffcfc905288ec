/*
 * Turns the view model's toggleTaboo into a plain callback that passes one PublishTaboo per call.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

import com.sysatra.feature.socialpublish.domain.PublishTaboo

internal class ToggleTaboo(private val viewModel: StylePersonaQuestionnaireViewModel) : (PublishTaboo) -> Unit {
    override fun invoke(taboo: PublishTaboo) = viewModel.toggleTaboo(taboo)
}
