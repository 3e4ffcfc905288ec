/*
 * An error carries either a string resource id with format args or a raw message.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

sealed class AlbumsError {
    data class Res(
        @StringRes val id: Int,
        val args: List<Any> = emptyList(),
    ) : AlbumsError()

    data class External(val message: String) : AlbumsError()
}
