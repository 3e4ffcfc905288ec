/*
 * One-argument function that cancels a sent request by passing its id to the view model.
 */
package com.sysatra.feature.shared

internal class CancelSentRequestAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function1<String, Unit> {
    override fun invoke(requestId: String) {
        viewModel.cancelSentRequest(requestId)
    }
}
