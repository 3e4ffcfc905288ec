/*
 * No-op disposal result for lifecycle effects needing no cleanup.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult

private class LifecycleEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
