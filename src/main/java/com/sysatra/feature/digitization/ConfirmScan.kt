/*
 * Finishes a scan by building the artifact on a background dispatcher, then clearing the finishing
 * flag and passing the artifact to the caller's callback.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmScan(
    onConfirm: (ScanArtifact) -> Unit,
    flowState: DigitizationFlowState,
    alreadyRectified: Boolean,
    source: Bitmap,
    corners: MutableState<NormalizedQuad>,
    isFinishing: MutableState<Boolean>
) {
    // The bitmap work runs on Dispatchers.Default, and withContext resumes on the caller's context
    // before the state writes below.
    val artifact = withContext(Dispatchers.Default) {
        buildScanArtifact(
            flowState = flowState,
            alreadyRectified = alreadyRectified,
            source = source,
            corners = corners,
        )
    }
    // If the build throws, this line and the callback are skipped, so the flag keeps its value.
    isFinishing.value = false
    onConfirm(artifact)
}
