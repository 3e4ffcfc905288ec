/*
 * Bundles one lifecycle owner with one observer, so that disposal unregisters exactly that
 * observer instance.
 */
package com.sysatra.feature.albums

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 在 effect 离开组合时，从 [lifecycleOwner] 的生命周期中移除 [observer]。
 */
class ObserverDisposableEffect(
    val lifecycleOwner: LifecycleOwner,
    val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * This class only removes the observer and never adds it.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
