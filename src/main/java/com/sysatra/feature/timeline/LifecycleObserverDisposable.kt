/*
 * Serves as the cleanup value returned from a DisposableEffect, and its single dispose call
 * unregisters the given observer, so the observer must be added to the lifecycle elsewhere first.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** 离开组合时把 [observer] 从 [lifecycleOwner] 的生命周期上移除。 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
