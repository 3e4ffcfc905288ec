/*
 * Decides whether opening an album from a list or detail entry should load it through album
 * access, by forwarding every argument to AlbumDetailAccessPolicy.loadsDetailViaAlbumAccess; the
 * AlbumDto overload only flattens the album's fields.
 */
package com.sysatra.core.model

/** Whether list/detail entry should prefer loading the album through album access. */
object AlbumDetailListSeed {

    fun shouldPreferAlbumAccess(
        visibility: String,
        isOwnedByMe: Boolean,
        canContribute: Boolean,
        myRole: String?,
        albumFamilyId: String? = null,
        currentFamilyId: String? = null,
    ): Boolean =
        AlbumDetailAccessPolicy.loadsDetailViaAlbumAccess(
            visibility = visibility,
            albumFamilyId = albumFamilyId,
            currentFamilyId = currentFamilyId,
            isOwnedByMe = isOwnedByMe,
            canContribute = canContribute,
            myRole = myRole,
        )

    /**
     * A null isOwnedByMe counts as not owned. Without a currentFamilyId the foreign-family rule
     * returns false, because that check needs both ids to be non-blank.
     */
    fun shouldPreferAlbumAccess(album: AlbumDto, currentFamilyId: String? = null): Boolean =
        shouldPreferAlbumAccess(
            visibility = album.visibility,
            isOwnedByMe = album.isOwnedByMe == true,
            canContribute = album.effectiveCanContribute(),
            myRole = album.myRole,
            albumFamilyId = album.familyId,
            currentFamilyId = currentFamilyId,
        )
}
