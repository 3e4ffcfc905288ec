/*
 * Callable that calls the view model's refresh each time it is invoked.
 */
package com.sysatra.feature.billing

internal class CloudStorageManagementRefreshAction(private val viewModel: CloudStorageManagementViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
