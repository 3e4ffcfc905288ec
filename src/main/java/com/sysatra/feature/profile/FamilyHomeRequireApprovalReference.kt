/*
 * Wraps a view model as a plain Boolean callback, so the toggle handler can be passed as a
 * function value.
 */
package com.sysatra.feature.profile

/** Forwards the require-approval toggle to [FamilyHomeViewModel.setRequireApproval]. */
internal class FamilyHomeRequireApprovalReference(
    private val viewModel: FamilyHomeViewModel,
) : (Boolean) -> Unit {
    override fun invoke(requireApproval: Boolean) {
        viewModel.setRequireApproval(requireApproval)
    }
}
