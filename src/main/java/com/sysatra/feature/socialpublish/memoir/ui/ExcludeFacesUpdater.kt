/*
 * Wraps the view model as a Boolean callback that sets and saves its exclude-faces setting.
 */
package com.sysatra.feature.socialpublish.memoir.ui

private class ExcludeFacesUpdater(
    private val viewModel: TimelinePosterExportViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateExcludeFaces(value)
    }
}
