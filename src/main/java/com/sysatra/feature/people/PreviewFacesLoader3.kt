/*
 * Wraps viewModel.loadPreviewFaces as a (String, List<String>) -> Unit callback, passing
 * suggestionKey first and mediaIds second.
 */
package com.sysatra.feature.people

private class PreviewFacesLoader3(
    private val viewModel: PeopleViewModel,
) : (String, List<String>) -> Unit {
    override fun invoke(
        suggestionKey: String,
        mediaIds: List<String>,
    ) = viewModel.loadPreviewFaces(suggestionKey, mediaIds)
}
