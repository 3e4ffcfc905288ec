/*
 * One-argument callback that passes the album it receives straight to the view model's
 * requestRelease and returns nothing.
 */
package com.sysatra.feature.billing

import com.sysatra.core.model.CloudAlbumShareBreakdownItemDto

internal class CloudStorageManagementRequestReleaseAction(private val viewModel: CloudStorageManagementViewModel) : Function1<CloudAlbumShareBreakdownItemDto, Unit> {
    override fun invoke(it: CloudAlbumShareBreakdownItemDto) {
        viewModel.requestRelease(it)
    }
}
