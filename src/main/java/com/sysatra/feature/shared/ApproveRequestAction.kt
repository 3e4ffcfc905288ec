/*
 * Exposes approval as a two-argument function that passes the request id and target album ids to
 * the view model.
 */
package com.sysatra.feature.shared

internal class ApproveRequestAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function2<String, List<String>, Unit> {
    override fun invoke(requestId: String, targetAlbumIds: List<String>) {
        viewModel.approveRequest(requestId, targetAlbumIds)
    }
}
