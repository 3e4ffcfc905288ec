/*
 * No-argument function that asks the view model to open the inbox.
 */
package com.sysatra.feature.shared

internal class OpenInboxAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openInbox()
    }
}
