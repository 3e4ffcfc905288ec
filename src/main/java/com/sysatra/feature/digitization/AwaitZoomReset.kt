/*
 * Resets the view to scale 1 with zero pan on a double tap, writing into state the caller owns;
 * the call suspends for as long as pointer input runs.
 */
package com.sysatra.feature.digitization

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitZoomReset(
    zoomScale: MutableFloatState,
    zoomOffset: MutableState<Offset>
) {
    detectTapGestures(
        onDoubleTap = {
            zoomScale.floatValue = 1f
            zoomOffset.value = Offset.Zero
        }
    )
}
