/*
 * Wraps viewModel.confirmFamilySharedRename as a no-argument () -> Unit callback.
 */
package com.sysatra.feature.people

private class ConfirmFamilySharedRename(
    private val viewModel: PeopleViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.confirmFamilySharedRename()
}
