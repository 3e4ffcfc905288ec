package com.sysatra.core.model

/** Access rules for opening a shared album detail. */
object AlbumDetailAccessPolicy {

    /** Album belongs to a family other than the current one (both ids must be non-blank). */
    fun isForeignFamilyAlbum(albumFamilyId: String?, currentFamilyId: String?): Boolean {
        // A null or blank id on either side means not foreign, so a missing scope never forces
        // album-access loading.
        val albumScope = albumFamilyId?.takeIf { it.isNotBlank() } ?: return false
        val currentScope = currentFamilyId?.takeIf { it.isNotBlank() } ?: return false
        return albumScope != currentScope
    }

    /**
     * Whether album detail should be loaded through album access.
     */
    fun loadsDetailViaAlbumAccess(
        visibility: String,
        albumFamilyId: String?,
        currentFamilyId: String?,
        isOwnedByMe: Boolean = true,
        canContribute: Boolean = false,
        myRole: String? = null,
    ): Boolean {
        // The grant check runs before the visibility check, so a grant-shared album loads through
        // album access even when its visibility is not shared, such as "private".
        if (AlbumGrantAccess.hasGrantBasedSharedAccess(isOwnedByMe = isOwnedByMe, myRole = myRole)) return true
        if (!AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)) return false
        if (isForeignFamilyAlbum(albumFamilyId, currentFamilyId)) return true
        val normalizedVisibility = visibility.lowercase()
        // A friends album uses album access only for a non-owner who can contribute. Owners and
        // view-only friends get false.
        if (normalizedVisibility == "friends" && !isOwnedByMe && canContribute) {
            return true
        }
        return false
    }

    /**
     * Whether the album needs syncing with the server: shared albums or albums loaded via album access.
     */
    fun needsServerSync(visibility: String, viaAlbumAccess: Boolean): Boolean {
        return AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) || viaAlbumAccess
    }

    /** Shared albums and grant-shared albums qualify for the shared presentation push. */
    fun qualifiesForSharedPresentationPush(
        visibility: String,
        isOwnedByMe: Boolean,
        myRole: String?,
    ): Boolean =
        AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) ||
            AlbumGrantAccess.hasGrantBasedSharedAccess(isOwnedByMe = isOwnedByMe, myRole = myRole)
}
