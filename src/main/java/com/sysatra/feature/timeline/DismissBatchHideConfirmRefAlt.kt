/*
 * A second no-argument callback that forwards to the view model's dismissBatchHideConfirm.
 */
package com.sysatra.feature.timeline

internal class DismissBatchHideConfirmRefAlt(private val receiver: TimelineViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissBatchHideConfirm()
    }
}
