/*
 * No-argument function object that forwards each call to the view model's clearToast.
 */
package com.sysatra.feature.timeline

class ClearToastAction(
    private val viewModel: TimelineViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearToast()
    }
}
