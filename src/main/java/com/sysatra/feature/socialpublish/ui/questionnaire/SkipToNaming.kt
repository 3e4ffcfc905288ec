/*
 * Exposes the view model's skipToNaming as a no-argument function callback.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

internal class SkipToNaming(private val viewModel: StylePersonaQuestionnaireViewModel) : () -> Unit {
    override fun invoke() = viewModel.skipToNaming()
}
