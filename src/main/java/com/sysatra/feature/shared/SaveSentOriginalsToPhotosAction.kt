/*
 * One-argument function that passes a request id to the view model's saveSentOriginalsToPhotos.
 */
package com.sysatra.feature.shared

internal class SaveSentOriginalsToPhotosAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function1<String, Unit> {
    override fun invoke(requestId: String) {
        viewModel.saveSentOriginalsToPhotos(requestId)
    }
}
