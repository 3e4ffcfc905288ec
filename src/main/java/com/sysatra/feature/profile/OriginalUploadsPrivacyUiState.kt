/*
 * Screen state: uploads, load and refresh flags, the item or photo pending revoke, and an optional
 * toast; the defaults give an empty, idle screen.
 */
package com.sysatra.feature.profile

import com.sysatra.core.model.PhotographerOriginalUploadItemDto

data class OriginalUploadsPrivacyUiState(
    val items: List<PhotographerOriginalUploadItemDto> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val pendingRevokeAll: PhotographerOriginalUploadItemDto? = null,
    val pendingRevokePhoto: OriginalUploadPhotoRevokeTarget? = null,
    val toast: OriginalUploadsPrivacyToast? = null,
)
