/*
 * Wraps viewModel.loadPreviewFaces as a (String, List<String>) -> Unit callback, passing name and
 * mediaId positionally.
 */
package com.sysatra.feature.people

private class PreviewFacesLoader2(
    private val viewModel: PeopleViewModel,
) : (String, List<String>) -> Unit {
    override fun invoke(
        name: String,
        mediaId: List<String>,
    ) = viewModel.loadPreviewFaces(name, mediaId)
}
