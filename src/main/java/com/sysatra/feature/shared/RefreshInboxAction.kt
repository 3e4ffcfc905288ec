/*
 * No-argument function that forwards an inbox refresh to the view model.
 */
package com.sysatra.feature.shared

internal class RefreshInboxAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshInbox()
    }
}
