/*
 * Wraps the view model's pullToRefresh call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class PullToRefreshFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.pullToRefresh()
}
