/*
 * Passes each sample and integer rating pair unchanged to the view model's rateSample.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

internal class RateSample(private val viewModel: StylePersonaQuestionnaireViewModel) : (String, Int) -> Unit {
    override fun invoke(sample: String, rating: Int) = viewModel.rateSample(sample, rating)
}
