/*
 * Cleans up when the Compose effect is disposed by detaching the ImageAnalysis analyzer and then
 * shutting down the executor that ran it.
 */
package com.sysatra.feature.digitization

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

private class AnalyzerDisposable(
    private val imageAnalysis: ImageAnalysis,
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        // The analyzer is cleared before shutdown so no further frames are routed to an executor
        // that is stopping.
        imageAnalysis.clearAnalyzer()
        analysisExecutor.shutdown()
    }
}
