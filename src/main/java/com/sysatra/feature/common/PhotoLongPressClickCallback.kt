package com.sysatra.feature.common

import androidx.compose.runtime.MutableState

/**
 * Click action that checks a shared suppress flag. It clears the flag on the swallowed click, so
 * the next click goes through.
 */
internal class PhotoLongPressClickCallback(
    private val onPhotoClick: (PhotoGridCellData) -> Unit,
    private val photo: PhotoGridCellData,
    private val suppressNextClick: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A click that directly follows a long press is swallowed once.
        if (suppressNextClick.value) {
            suppressNextClick.value = false
        } else {
            onPhotoClick(photo)
        }
    }
}
