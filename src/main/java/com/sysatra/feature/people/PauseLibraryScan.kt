/*
 * Wraps viewModel.pauseLibraryScan as a no-argument () -> Unit callback.
 */
package com.sysatra.feature.people

private class PauseLibraryScan(
    private val viewModel: PeopleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.pauseLibraryScan()
}
