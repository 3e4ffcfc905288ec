/*
 * Wraps viewModel.dismissPhotoViewer as a no-argument () -> Unit callback.
 */
package com.sysatra.feature.people

private class DismissPhotoViewer(
    private val viewModel: PeopleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissPhotoViewer()
}
