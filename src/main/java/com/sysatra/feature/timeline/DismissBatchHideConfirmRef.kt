/*
 * Wraps the view model's dismissBatchHideConfirm as a reusable no-argument callback.
 */
package com.sysatra.feature.timeline

internal class DismissBatchHideConfirmRef(private val receiver: TimelineViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissBatchHideConfirm()
    }
}
