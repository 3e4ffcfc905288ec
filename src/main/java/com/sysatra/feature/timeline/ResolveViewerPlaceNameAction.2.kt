package com.sysatra.feature.timeline

/**
 * Suspends like the view model call, and a null place name passes through unchanged.
 */
class ResolveViewerPlaceNameAction(
    private val viewModel: TimelineSearchViewModel,
) : suspend (TimelinePhoto) -> String? {
    override suspend fun invoke(photo: TimelinePhoto): String? = viewModel.resolveViewerPlaceName(photo)
}
