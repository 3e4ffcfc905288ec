/*
 * Decides album permissions from the caller's role string and ownership flags. Moderation comes
 * from a server admin role or sharing management. Contribution comes from admin, then the
 * normalized role, then creator status. Photo removal combines moderation and contribution with
 * who uploaded the photo.
 */
package com.sysatra.core.model

object AlbumRoleResolver {
    /**
     * A null album can never be moderated.
     */
    fun canModerateAlbum(album: AlbumDto?): Boolean {
        if (album == null) return false
        if (AlbumGrantAccess.isServerAdminRole(album.myRole)) return true
        return album.canManageSharing()
    }

    /**
     * Resolves contribute permission from album response fields.
     *
     * Priority:
     * 1. server admin role
     * 2. role-based fallback (album.my_role)
     * 3. creator fallback ([createdByCurrentUser])
     */
    fun resolveCanContribute(
        myRole: String?,
        createdByCurrentUser: Boolean,
    ): Boolean {
        if (AlbumGrantAccess.isServerAdminRole(myRole)) return true

        val normalizedRole = AlbumGrantAccess.normalizedAccessRole(myRole)
        if (normalizedRole != null) {
            // Once a role normalizes, it alone decides, so a creator holding VIEWER is still
            // refused.
            return when (normalizedRole) {
                SharedParticipationRole.OWNER,
                SharedParticipationRole.CONTRIBUTOR,
                -> true
                SharedParticipationRole.VIEWER -> false
            }
        }

        // Reached only when the role is absent or does not normalize.
        if (createdByCurrentUser) return true

        return false
    }

    fun canRemovePhoto(
        album: AlbumDto?,
        canContribute: Boolean,
        uploadedByCurrentUser: Boolean,
    ): Boolean {
        return canRemovePhoto(
            isAlbumModerator = canModerateAlbum(album),
            canContribute = canContribute,
            uploadedByCurrentUser = uploadedByCurrentUser,
        )
    }

    /**
     * A non-moderator needs both contribute rights and their own upload; for example, a
     * contributor removing someone else's photo gets false.
     */
    fun canRemovePhoto(
        isAlbumModerator: Boolean,
        canContribute: Boolean,
        uploadedByCurrentUser: Boolean,
    ): Boolean {
        if (isAlbumModerator) return true
        if (!canContribute) return false
        return uploadedByCurrentUser
    }
}
