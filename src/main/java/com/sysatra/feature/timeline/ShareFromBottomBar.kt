/*
 * Shares one photo through a system chooser and keeps sharingInProgress true while the stream URI
 * is resolved and the chooser is launched.
 */
package com.sysatra.feature.timeline

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun shareFromBottomBar(
    sharingInProgress: MutableState<Boolean>,
    appContext: Context,
    photo: TimelinePhoto,
) {
    sharingInProgress.value = true
    try {
        val shareUri =
            PhotoViewerShare.streamUri(appContext, photo)
        // Without a stream URI there is nothing to hand to the chooser, so a short toast is shown
        // instead.
        if (shareUri == null) {
            Toast
                .makeText(
                    appContext,
                    R.string.timeline_share_unavailable,
                    Toast.LENGTH_SHORT,
                ).show()
            return
        }
        appContext.startActivity(
            PhotoViewerShare.chooserIntent(
                context = appContext,
                stream = shareUri,
                mimeType = PhotoViewerShare.mimeType(photo),
            ),
        )
    } finally {
        sharingInProgress.value = false
    }
}
