/*
 * Returned from a Compose disposable effect, it removes the given observer from the owner's
 * lifecycle when disposed.
 */
package com.sysatra.feature.profile

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Uses the owner captured at construction, so removal targets that same lifecycle.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
