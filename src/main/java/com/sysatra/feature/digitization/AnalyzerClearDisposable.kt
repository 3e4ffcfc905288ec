/*
 * Detaches the analyzer from an ImageAnalysis use case when the Compose effect is disposed, and
 * leaves any executor running.
 */
package com.sysatra.feature.digitization

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.DisposableEffectResult

private class AnalyzerClearDisposable(
    private val imageAnalysis: ImageAnalysis,
) : DisposableEffectResult {
    override fun dispose() {
        imageAnalysis.clearAnalyzer()
    }
}
