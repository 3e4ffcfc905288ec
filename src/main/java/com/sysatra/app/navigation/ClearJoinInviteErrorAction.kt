/*
 * Adapts the view model's join invite error clearing call to a no-argument function type.
 */
package com.sysatra.app.navigation

import com.sysatra.feature.albums.AlbumsViewModel

class ClearJoinInviteErrorAction(
    private val viewModel: AlbumsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.clearJoinInviteError()
}
