/*
 * Adapts the view model's pending join invite cancel call to a no-argument function type.
 */
package com.sysatra.app.navigation

import com.sysatra.feature.albums.AlbumsViewModel

class CancelPendingJoinInviteAction(
    private val viewModel: AlbumsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.cancelPendingJoinInvite()
}
