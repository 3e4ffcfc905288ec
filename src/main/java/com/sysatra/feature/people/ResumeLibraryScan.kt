/*
 * Wraps viewModel.resumeLibraryScan as a no-argument () -> Unit callback.
 */
package com.sysatra.feature.people

private class ResumeLibraryScan(
    private val viewModel: PeopleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.resumeLibraryScan()
}
