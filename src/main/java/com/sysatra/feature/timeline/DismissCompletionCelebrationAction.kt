/*
 * No-argument function object that forwards each call to the view model's
 * dismissCompletionCelebration.
 */
package com.sysatra.feature.timeline

class DismissCompletionCelebrationAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCompletionCelebration()
    }
}
