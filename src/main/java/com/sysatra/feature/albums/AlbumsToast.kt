/*
 * Album toast kinds: an Int id with optional arguments, raw message text, or one fixed case.
 */
package com.sysatra.feature.albums

sealed class AlbumsToast {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : AlbumsToast()

    data class External(val message: String) : AlbumsToast()

    data object OriginalDownloading : AlbumsToast()
}
