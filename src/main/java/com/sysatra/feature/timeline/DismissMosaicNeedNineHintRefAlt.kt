/*
 * A second no-argument callback that forwards to the view model's dismissMosaicNeedNineHint.
 */
package com.sysatra.feature.timeline

internal class DismissMosaicNeedNineHintRefAlt(private val receiver: TimelineViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissMosaicNeedNineHint()
    }
}
