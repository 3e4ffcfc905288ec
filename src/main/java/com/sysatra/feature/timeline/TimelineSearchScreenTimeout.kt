/*
 * After five seconds, dismisses whichever snackbar is showing at that moment, if any.
 */
package com.sysatra.feature.timeline

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.delay

private suspend fun dismissAfterTimeout(snackbarHostState: SnackbarHostState) {
    delay(5_000)
    snackbarHostState.currentSnackbarData?.dismiss()
}
