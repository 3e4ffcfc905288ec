/*
 * Wraps viewModel.dismissFamilySharedPerson as a (String) -> Unit callback, forwarding the
 * conceptId unchanged.
 */
package com.sysatra.feature.people

private class DismissFamilySharedPerson(
    private val viewModel: PeopleViewModel,
) : (String) -> Unit {
    override fun invoke(conceptId: String) = viewModel.dismissFamilySharedPerson(conceptId)
}
