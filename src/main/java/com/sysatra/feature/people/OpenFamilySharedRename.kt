/*
 * Wraps viewModel.openFamilySharedRename as a (FamilySharedPersonEntry) -> Unit callback,
 * forwarding the entry unchanged.
 */
package com.sysatra.feature.people

import com.sysatra.feature.shared.FamilySharedPersonEntry

private class OpenFamilySharedRename(
    private val viewModel: PeopleViewModel,
) : (FamilySharedPersonEntry) -> Unit {
    override fun invoke(entry: FamilySharedPersonEntry) = viewModel.openFamilySharedRename(entry)
}
