/*
 * Shows an already rendered invite poster bitmap full-screen inside a dialog. The top bar offers
 * Done, which dismisses, and Share, which forwards the click. The caller owns the bitmap and both
 * callbacks; this composable only renders them and never creates, shares or recycles the bitmap.
 * When the bitmap is null, Share is disabled and a placeholder message appears in place of the
 * image. The file-level OptIn is needed because Material3 marks TopAppBar as experimental.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.sysatra.feature.albums

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.core.design.theme.SysaTraRadius

@Composable
fun AlbumInvitePosterPreviewSheet(
    bitmap: Bitmap?,
    onDismiss: () -> Unit,
    onShare: () -> Unit,
) {
    // usePlatformDefaultWidth = false drops the platform's default dialog width, so the Scaffold's
    // fillMaxSize can cover the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The Scaffold's inner padding is applied before the scroll and the 24dp padding, so the
        // poster starts below the top bar rather than under it.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(AlbumInvitePosterCopy.previewTitleRes())) },
                    navigationIcon = {
                        TextButton(onClick = onDismiss) {
                            // Done calls onDismiss, the same callback used for back presses and
                            // outside taps through onDismissRequest.
                            Text(stringResource(AlbumInvitePosterCopy.previewDoneRes()))
                        }
                    },
                    actions = {
                        TextButton(onClick = onShare, enabled = bitmap != null) {
                            // Share is disabled while bitmap is null, so onShare fires only when
                            // there is a poster to share.
                            Text(stringResource(AlbumInvitePosterCopy.previewShareRes()))
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = SysaTraColors.background),
                )
            },
            containerColor = SysaTraColors.background,
        ) { inner ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .background(SysaTraColors.background)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The image fills the width and keeps its aspect ratio through ContentScale.Fit.
                // Posters taller than the screen scroll through the Box's verticalScroll. A null
                // contentDescription makes accessibility services skip the image.
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(SysaTraRadius.lg.dp)),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Shown while no bitmap is available, for example before generation finishes
                    // or after it fails.
                    Text(
                        text = stringResource(AlbumInvitePosterCopy.previewEmptyRes()),
                        color = SysaTraColors.textTertiary,
                    )
                }
            }
        }
    }
}
