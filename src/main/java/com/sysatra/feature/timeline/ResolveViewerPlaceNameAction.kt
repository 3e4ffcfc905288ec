/*
 * Suspending wrapper that passes a TimelinePhoto to resolveViewerPlaceName and returns its
 * nullable result.
 */
package com.sysatra.feature.timeline

class ResolveViewerPlaceNameAction(
    private val viewModel: TimelineViewModel,
) {
    suspend operator fun invoke(photo: TimelinePhoto): String? =
        viewModel.resolveViewerPlaceName(photo)
}
