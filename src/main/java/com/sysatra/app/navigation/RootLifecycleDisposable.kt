/*
 * As a DisposableEffectResult, it removes the observer from the root lifecycle when the effect is
 * disposed, so the observer is not left registered.
 */
package com.sysatra.app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RootLifecycleDisposable(
    private val rootLifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        rootLifecycle.lifecycle.removeObserver(observer)
    }
}
