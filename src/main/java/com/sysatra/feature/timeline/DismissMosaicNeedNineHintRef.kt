/*
 * Wraps the view model's dismissMosaicNeedNineHint as a reusable no-argument callback.
 */
package com.sysatra.feature.timeline

internal class DismissMosaicNeedNineHintRef(private val receiver: TimelineViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissMosaicNeedNineHint()
    }
}
