/*
 * Two-argument function that passes a request id and a rejection reason to the view model.
 */
package com.sysatra.feature.shared

internal class RejectRequestAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function2<String, String, Unit> {
    override fun invoke(requestId: String, reason: String) {
        viewModel.rejectRequest(requestId, reason)
    }
}
