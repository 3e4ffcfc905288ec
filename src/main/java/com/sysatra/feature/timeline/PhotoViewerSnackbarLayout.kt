package com.sysatra.feature.timeline

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Bottom offset used to place the photo viewer's snackbar.
 */
private object PhotoViewerSnackbarLayout {
    val bottomInset: Dp = 96.dp
}
