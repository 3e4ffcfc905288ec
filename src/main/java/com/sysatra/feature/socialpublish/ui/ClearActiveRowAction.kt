/*
 * Callback object that calls setActive(null) on the view model.
 */
package com.sysatra.feature.socialpublish.ui

private class ClearActiveRowAction(
    private val viewModel: StylePersonaSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.setActive(null)
    }
}
