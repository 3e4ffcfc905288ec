/*
 * Tells the user that continuing to edit is unavailable by showing a snackbar with a localized
 * message.
 */
package com.sysatra.feature.socialpublish.ui

import android.content.res.Resources
import androidx.compose.material3.SnackbarHostState
import com.sysatra.feature.socialpublish.domain.PublishHistoryCopy

/** 「继续编辑」不可用：通过 Snackbar 提示。 */
internal suspend fun publishHistoryTabScreenContinueEditUnavailable(
    snackbarHostState: SnackbarHostState,
    resources: Resources,
) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so the calling coroutine
    // waits here.
    snackbarHostState.showSnackbar(
        resources.getString(PublishHistoryCopy.continueEditUnavailableRes()),
    )
}
