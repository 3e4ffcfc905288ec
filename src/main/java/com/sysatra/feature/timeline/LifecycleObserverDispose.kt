/*
 * Disposal that unregisters a lifecycle observer from its owner's lifecycle, ending its event
 * callbacks.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult

private class LifecycleObserverDispose(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
