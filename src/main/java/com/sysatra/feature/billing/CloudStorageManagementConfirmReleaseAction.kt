/*
 * Zero-argument callback that forwards each call to the view model's confirmRelease.
 */
package com.sysatra.feature.billing

internal class CloudStorageManagementConfirmReleaseAction(private val viewModel: CloudStorageManagementViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.confirmRelease()
    }
}
