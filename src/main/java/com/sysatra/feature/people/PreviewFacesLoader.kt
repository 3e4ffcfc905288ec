/*
 * Wraps viewModel.loadPreviewFaces as a (String, List<String>) -> Unit callback, passing conceptId
 * and mediaIds in order.
 */
package com.sysatra.feature.people

private class PreviewFacesLoader(
    private val viewModel: PeopleViewModel,
) : (String, List<String>) -> Unit {
    override fun invoke(
        conceptId: String,
        mediaIds: List<String>,
    ) = viewModel.loadPreviewFaces(conceptId, mediaIds)
}
