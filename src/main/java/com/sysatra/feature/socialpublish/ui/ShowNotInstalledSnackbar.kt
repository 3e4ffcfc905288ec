/*
 * Shows a snackbar with the not-installed message for the outcome's platform. The message is a
 * string resource chosen by the launcher and resolved through the held context.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.sysatra.feature.socialpublish.delivery.SocialDeliverOutcome
import com.sysatra.feature.socialpublish.delivery.SocialTargetAppLauncher

private class ShowNotInstalledSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val outcome: SocialDeliverOutcome,
) {
    suspend fun show() {
        // This suspends until the snackbar goes away, so call it from a coroutine.
        snackbarHostState.showSnackbar(
            context.getString(SocialTargetAppLauncher.notInstalledMessageRes(outcome.platform)),
        )
    }
}
