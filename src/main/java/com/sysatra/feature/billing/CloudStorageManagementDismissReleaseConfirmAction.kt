/*
 * Zero-argument callback that forwards each call to the view model's dismissReleaseConfirm.
 */
package com.sysatra.feature.billing

internal class CloudStorageManagementDismissReleaseConfirmAction(private val viewModel: CloudStorageManagementViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissReleaseConfirm()
    }
}
