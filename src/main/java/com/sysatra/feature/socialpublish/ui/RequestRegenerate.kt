/*
 * Wraps the resume view model's regenerate request as a no-argument callback.
 */
package com.sysatra.feature.socialpublish.ui

internal class RequestRegenerate(
    private val viewModel: com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.requestRegenerate()
    }
}
