/*
 * Supplies string resource IDs for the pin and unpin labels and for the toasts after pinning,
 * unpinning or reaching the pin limit.
 */
package com.sysatra.feature.albums

internal object AlbumPinnedCopy {
    fun pinRes(): Int = R.string.album_list_pin

    fun unpinRes(): Int = R.string.album_list_unpin

    fun toastPinnedRes(): Int = R.string.album_list_pinned_toast

    fun toastUnpinnedRes(): Int = R.string.album_list_unpinned_toast

    fun toastLimitRes(): Int = R.string.album_list_pin_limit_toast
}
