/*
 * Forwards a recommendation to the view model's openRecommendationPreview as a one-argument
 * callback.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenOpenPreviewRef(
    private val viewModel: AlbumsViewModel,
) : Function1<AIAlbumRecommendation, Unit> {
    override fun invoke(recommendation: AIAlbumRecommendation) {
        viewModel.openRecommendationPreview(recommendation)
    }
}
