/*
 * Passes a recommendation and the reason for dismissing it, in that order, to the view model's
 * dismissRecommendation.
 */
package com.sysatra.feature.albums

internal class AlbumsScreenDismissRecommendationRef(
    private val viewModel: AlbumsViewModel,
) : Function2<AIAlbumRecommendation, RecommendationDismissReason, Unit> {
    override fun invoke(
        recommendation: AIAlbumRecommendation,
        reason: RecommendationDismissReason,
    ) {
        viewModel.dismissRecommendation(recommendation, reason)
    }
}
