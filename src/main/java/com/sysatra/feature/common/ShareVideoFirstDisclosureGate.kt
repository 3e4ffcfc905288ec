package com.sysatra.feature.common

/** Decides whether to show the first shared-album video disclosure. */
object ShareVideoFirstDisclosureGate {

    fun shouldShowFirstDisclosure(
        isSharedAlbum: Boolean,
        includeVideo: Boolean?,
        hasEligibleVideo: Boolean,
        hasSeenBefore: Boolean,
    ): Boolean {
        // Shown once, only for shared albums with an eligible video; a null includeVideo counts as
        // not declined.
        if (!isSharedAlbum || hasSeenBefore) return false
        if (includeVideo == false || !hasEligibleVideo) return false
        return true
    }
}
