package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState
import com.sysatra.feature.shared.AlbumPreviewConfirmation

internal suspend fun confirmEventAlbumPreview(
    onConfirm: suspend (List<AlbumPreviewConfirmation>) -> Unit,
    confirmations: List<AlbumPreviewConfirmation>,
    onDismiss: () -> Unit,
    isConfirming: MutableState<Boolean>,
) {
    onConfirm(confirmations)
    isConfirming.value = false
    onDismiss()
}
