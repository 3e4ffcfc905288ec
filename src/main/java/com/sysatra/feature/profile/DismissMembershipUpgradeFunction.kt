/*
 * Wraps the view model's membership-upgrade dismissal as a plain no-argument callback.
 */
package com.sysatra.feature.profile

private class DismissMembershipUpgradeFunction(
    private val viewModel: GroupsHubViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissMembershipUpgrade()
}
