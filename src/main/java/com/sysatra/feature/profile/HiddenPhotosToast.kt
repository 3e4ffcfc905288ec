/*
 * A sealed hierarchy of toast messages, so a when that covers all six variants needs no else
 * branch.
 */
package com.sysatra.feature.profile

/**
 * 隐私相册保险库页发的提示，存放在 [HiddenPhotosScreenState.toast] 中。
 */
sealed class HiddenPhotosToast {
    /**
     * As a data class, two toasts with the same count compare equal.
     */
    data class UnhiddenCount(val count: Int) : HiddenPhotosToast()
    data object Unhidden : HiddenPhotosToast()
    data object RestoredToPhotos : HiddenPhotosToast()
    data object MovedToFolded : HiddenPhotosToast()
    data class MovedToFoldedCount(val count: Int) : HiddenPhotosToast()
    data object RestoredToFolded : HiddenPhotosToast()
}
