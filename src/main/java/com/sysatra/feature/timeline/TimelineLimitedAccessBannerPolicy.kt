package com.sysatra.feature.timeline

import com.sysatra.core.model.PhotoLibraryAuthStatus

/** The banner is shown only while photo library access is limited. */
object TimelineLimitedAccessBannerPolicy {
    /**
     * Every other status, whether broader or narrower access, returns false.
     */
    fun shouldShow(photoAuthStatus: PhotoLibraryAuthStatus): Boolean =
        photoAuthStatus == PhotoLibraryAuthStatus.Limited
}
