package com.sysatra.feature.albums

import androidx.compose.runtime.MutableState

/**
 * Back to the describe step of smart album creation. The typed description stays; only the
 * estimate, its previews and the error are cleared, so the next Confirm fetches fresh counts.
 */
internal fun returnToDescribe(
    step: MutableState<CreateSmartAlbumStep>,
    estimatedMatchCount: MutableState<Int?>,
    previewUris: MutableState<List<String>>,
    errorMessage: MutableState<String?>,
) {
    step.value = CreateSmartAlbumStep.Describe
    estimatedMatchCount.value = null
    previewUris.value = emptyList()
    errorMessage.value = null
}
