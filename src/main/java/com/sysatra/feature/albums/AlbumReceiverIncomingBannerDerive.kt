/*
 * Pure checks for banners on a shared album viewed by a non-owner: an upload-pending banner, and a
 * banner shown when fewer photos are displayed than declared.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumGrantAccess
import com.sysatra.core.model.SharedParticipationRole
import com.sysatra.core.model.participatesInSharedCollaboration

internal object AlbumReceiverIncomingBannerDerive {

    /**
     * A null progress counts as not pending.
     */
    fun showsShareUploadPendingBanner(
        progress: AlbumShareUploadProgress?,
        showsWifiUploadWaitingBanner: Boolean
    ): Boolean =
        showsWifiUploadWaitingBanner || progress?.hasPending == true

    fun showsBanner(
        album: AlbumDto?,
        isOnline: Boolean,
        showsShareUploadPendingBanner: Boolean,
        displayedPhotoCount: Int,
        declaredTotal: Int = album?.photoCount ?: 0
    ): Boolean {
        // Only shared-collaboration albums not owned by me, by flag or by normalized role,
        // qualify.
        if (album == null || !album.participatesInSharedCollaboration()) return false
        if (album.isOwnedByMe == true) return false
        if (AlbumGrantAccess.normalizedAccessRole(album.myRole) ==
            SharedParticipationRole.OWNER
        ) {
            return false
        }
        if (!isOnline || showsShareUploadPendingBanner) return false
        // Example: declared 10 and displayed 7 gives true; a null photoCount defaults to 0 and
        // gives false.
        return declaredTotal > 0 && displayedPhotoCount < declaredTotal
    }
}
