/*
 * Shows the continue-edit-unavailable message, read from the string resource that
 * CaptionPublishHistoryCopy names. It suspends until the snackbar is dismissed, so call it from a
 * coroutine.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources

import androidx.compose.material3.SnackbarHostState

import com.sysatra.feature.socialpublish.domain.CaptionPublishHistoryCopy

internal suspend fun showContinueEditUnavailableSnackbar(
    snackbarHostState: SnackbarHostState,
    resources: Resources
) {
    snackbarHostState.showSnackbar(
        resources.getString(CaptionPublishHistoryCopy.continueEditUnavailableRes())
    )
}
