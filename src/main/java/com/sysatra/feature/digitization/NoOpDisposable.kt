/*
 * Cleanup result for effects that set up nothing to release.
 */
package com.sysatra.feature.digitization

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
