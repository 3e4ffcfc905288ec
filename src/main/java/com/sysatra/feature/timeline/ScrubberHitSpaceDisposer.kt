/*
 * Clears the shared ScrubberPointerSpace when the enclosing disposable effect leaves composition.
 */
package com.sysatra.feature.timeline

import androidx.compose.runtime.DisposableEffectResult

internal class ScrubberHitSpaceDisposer(
    private val hitSpace: ScrubberPointerSpace,
) : DisposableEffectResult {
    override fun dispose() {
        hitSpace.clear()
    }
}
