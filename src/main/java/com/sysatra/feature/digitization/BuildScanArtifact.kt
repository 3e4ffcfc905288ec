/*
 * Builds the final scan artifact. It takes a batch path that reprocesses the flow's stored page
 * source and page quad, or else a single-image path that processes the given bitmap.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

internal fun buildScanArtifact(
    flowState: DigitizationFlowState,
    alreadyRectified: Boolean,
    source: Bitmap,
    corners: MutableState<NormalizedQuad>
): ScanArtifact {
    val editorPageSource = flowState.editorPageSource
    val editorPageQuad = flowState.editorPageQuad
    // The batch path runs only when the page source and the quad are both non-null and the image
    // is already rectified; copying them into locals lets the null checks smart-cast.
    return if (editorPageSource != null && editorPageQuad != null && alreadyRectified) {
        ScanImageProcessor.buildBatchScanMaster(
            editorPageSource,
            editorPageQuad,
            corners.value,
            flowState.editorFrameCount
        )
    } else {
        // Runs when the image is not rectified or either editor value is null; the corners go in
        // as they stand, without the clamp the preview applies.
        ScanImageProcessor.buildScanMaster(
            source = source,
            corners = corners.value,
            sourceFrameCount = flowState.editorFrameCount,
            alreadyRectified = alreadyRectified
        )
    }
}
