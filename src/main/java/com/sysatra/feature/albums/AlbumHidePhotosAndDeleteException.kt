/*
 * Exception for a refused hide-and-delete; notAllowed builds one with the fixed message
 * not_allowed.
 */
package com.sysatra.feature.albums

internal class AlbumHidePhotosAndDeleteException(
    message: String,
) : Exception(message) {
    companion object {
        fun notAllowed(): AlbumHidePhotosAndDeleteException =
            AlbumHidePhotosAndDeleteException("not_allowed")
    }
}
