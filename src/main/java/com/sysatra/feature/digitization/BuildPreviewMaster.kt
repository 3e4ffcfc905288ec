/*
 * Builds the preview bitmap by clamping the current corners and passing them, with the flow's
 * editor frame count, to ScanImageProcessor.previewScanMaster.
 */
package com.sysatra.feature.digitization

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

/**
 * Reads the corners once per call, so a preview made before a later edit does not show that edit.
 */
internal fun buildPreviewMaster(
    source: Bitmap,
    flowState: DigitizationFlowState,
    alreadyRectified: Boolean,
    corners: MutableState<NormalizedQuad>
): Bitmap = ScanImageProcessor.previewScanMaster(
        source = source,
        corners = corners.value.clamped(),
        sourceFrameCount = flowState.editorFrameCount,
        alreadyRectified = alreadyRectified
    )
