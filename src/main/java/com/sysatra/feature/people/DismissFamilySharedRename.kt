/*
 * Wraps viewModel.dismissFamilySharedRename as a no-argument () -> Unit callback.
 */
package com.sysatra.feature.people

private class DismissFamilySharedRename(
    private val viewModel: PeopleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissFamilySharedRename()
}
