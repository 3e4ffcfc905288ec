/*
 * Wraps viewModel.updateDropTarget as a (String?) -> Unit callback; null keys pass through.
 */
package com.sysatra.feature.people

private class UpdateDropTarget(
    private val viewModel: PeopleViewModel,
) : (String?) -> Unit {
    override fun invoke(suggestionKey: String?) = viewModel.updateDropTarget(suggestionKey)
}
