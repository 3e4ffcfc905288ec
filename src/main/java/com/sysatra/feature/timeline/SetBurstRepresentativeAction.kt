/*
 * Function object that takes one id and forwards it to the view model's setBurstRepresentative.
 */
package com.sysatra.feature.timeline

class SetBurstRepresentativeAction(
    private val viewModel: TimelineViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.setBurstRepresentative(id)
    }
}
