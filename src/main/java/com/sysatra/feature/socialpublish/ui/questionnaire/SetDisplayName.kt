/*
 * Forwards the name string, unvalidated here, to the view model's setDisplayName.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

internal class SetDisplayName(private val viewModel: StylePersonaQuestionnaireViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.setDisplayName(name)
}
