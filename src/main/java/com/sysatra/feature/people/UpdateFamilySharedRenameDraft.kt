/*
 * Wraps viewModel.updateFamilySharedRenameDraft as a (String) -> Unit callback, forwarding each
 * name unchanged.
 */
package com.sysatra.feature.people

private class UpdateFamilySharedRenameDraft(
    private val viewModel: PeopleViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.updateFamilySharedRenameDraft(name)
}
