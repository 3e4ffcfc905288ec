/*
 * No-op disposal result for effects with nothing to release.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult

private class ExoPlayerEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
