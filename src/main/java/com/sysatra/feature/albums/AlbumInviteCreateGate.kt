/*
 * Invite creation is allowed only when a non-null status reports canCreateInvite true.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumSharingStatusDto

object AlbumInviteCreateGate {
    fun canCreateInvite(sharingStatus: AlbumSharingStatusDto?): Boolean =
        sharingStatus?.canCreateInvite == true
}
