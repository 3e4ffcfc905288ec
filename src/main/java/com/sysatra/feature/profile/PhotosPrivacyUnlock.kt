package com.sysatra.feature.profile

import androidx.fragment.app.FragmentActivity

internal suspend fun unlockPhotosPrivacy(
    activity: FragmentActivity,
    lockTitle: String,
    disableSubtitle: String,
    viewModel: ProfileViewModel,
) {
    val result = HiddenAlbumLockService.authenticate(
        activity,
        lockTitle,
        disableSubtitle,
    )
    when (result) {
        // The lock is also turned off when no authenticator is available on the device.
        HiddenAlbumLockService.UnlockResult.Success,
        HiddenAlbumLockService.UnlockResult.Unavailable,
        -> viewModel.setRequireBiometricForHidden(false)
        HiddenAlbumLockService.UnlockResult.Cancelled,
        HiddenAlbumLockService.UnlockResult.Failed,
        -> Unit
    }
}
