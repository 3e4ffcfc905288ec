package com.sysatra.feature.digitization

import android.content.pm.ActivityInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Locks the hosting activity to its current orientation while this composable is active
 * and restores the previous orientation when it leaves the composition.
 */
@Composable
fun LockDigitizationOrientationWhileActive() {
  val context = LocalContext.current
  // The Unit key means the lock is taken once on entry, not again on recomposition.
  DisposableEffect(Unit) {
    val activity = context.findComponentActivity()
    // No activity can be reached, so there is nothing to lock, but an onDispose is still required.
    if (activity == null) {
      onDispose {}
    } else {
      // Captured before locking so that leaving restores this value, not an unspecified
      // orientation.
      val previousOrientation = activity.requestedOrientation
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
      onDispose {
        activity.requestedOrientation = previousOrientation
      }
    }
  }
}
