/*
 * Shows the string resource from AlbumDragRemoveCopy.forbiddenRes() as a snackbar, suspending
 * until that snackbar is dismissed.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal suspend fun showForbiddenSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(AlbumDragRemoveCopy.forbiddenRes()))
}
