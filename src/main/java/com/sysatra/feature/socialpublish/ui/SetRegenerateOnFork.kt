/*
 * Forwards a Boolean callback to the resume view model's regenerate-on-fork setting.
 */
package com.sysatra.feature.socialpublish.ui

internal class SetRegenerateOnFork(
    private val viewModel: com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setRegenerateOnFork(value)
    }
}
