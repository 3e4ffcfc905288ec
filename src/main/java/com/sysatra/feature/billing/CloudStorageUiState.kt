package com.sysatra.feature.billing

import com.sysatra.core.model.CloudAlbumShareBreakdownItemDto
import com.sysatra.core.model.CloudStorageDetailDto

/**
 * UI state of the cloud storage management screen.
 */
data class CloudStorageUiState(
    val isLoading: Boolean = true,
    val error: BillingError? = null,
    val detail: CloudStorageDetailDto? = null,
    val albums: List<CloudAlbumShareBreakdownItemDto> = emptyList(),
    val isReleasing: Boolean = false,
    /** Album awaiting release confirmation, if any. */
    val pendingReleaseAlbum: CloudAlbumShareBreakdownItemDto? = null,
    val toast: BillingToast? = null,
)
