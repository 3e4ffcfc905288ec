/*
 * Exposes the view model's goBack as a plain no-argument function callback.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

internal class GoBack(private val viewModel: StylePersonaQuestionnaireViewModel) : () -> Unit {
    override fun invoke() = viewModel.goBack()
}
