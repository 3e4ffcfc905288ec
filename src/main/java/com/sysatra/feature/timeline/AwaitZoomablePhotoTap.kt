/*
 * Decides whether a pointer gesture is a quick tap or a hold, using the platform long-press
 * timeout as the limit. A quick release toggles live playback if the photo can play live, and
 * otherwise calls onSingleTap. A hold plays the live photo only while the finger stays down.
 */
package com.sysatra.feature.timeline

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitZoomablePhotoTap(
    livePhotoPlayable: Boolean,
    onSingleTap: () -> Unit,
    playLive: MutableState<Boolean>,
) {
    awaitFirstDown(requireUnconsumed = false)
    val released =
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation()
        }
    // The result is null both when the timeout expires and when the gesture is cancelled. A hold
    // on a photo that cannot play live does nothing.
    if (released != null) {
        if (livePhotoPlayable) {
            playLive.value = !playLive.value
        } else {
            onSingleTap()
        }
    } else if (livePhotoPlayable) {
        playLive.value = true
        waitForUpOrCancellation()
        playLive.value = false
    }
}
