/*
 * Wraps the view model's dismissMosaicSheet as a reusable no-argument callback.
 */
package com.sysatra.feature.timeline

internal class DismissMosaicSheetRef(private val receiver: TimelineViewModel) : () -> Unit {
    override fun invoke() {
        receiver.dismissMosaicSheet()
    }
}
