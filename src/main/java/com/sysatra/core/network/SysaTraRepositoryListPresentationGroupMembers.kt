/*
 * Fetches the photo items of one presentation group in an album. It hands familyThenAlbumAccess a
 * family-scoped call, an album-access call, the viaAlbumAccess flag, the HTTP error mapper and the
 * stale-family-id refresher.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumPhotoDto

internal suspend fun SysaTraRepository.listPresentationGroupMembersFor(
    viaAlbumAccess: Boolean,
    familyId: String?,
    albumId: String,
    groupId: Long,
    token: String,
): List<AlbumPhotoDto> {
    // A null or blank familyId, such as " ", falls back to the stored family's id, and fid stays
    // null when no family is stored.
    val fid = familyId?.takeIf { it.isNotBlank() } ?: tokenStore.getFamily()?.id
    return familyThenAlbumAccess(
        viaAlbumAccess = viaAlbumAccess,
        familyId = fid,
        mapHttp = ::mapHttpException,
        refreshStaleFamilyId = ::refreshedFamilyIdAfterAccessDenied,
        familyCall = { fam ->
            api.listFamilyPresentationGroupMembers(
                bearer(token),
                fam,
                albumId,
                groupId,
            ).items
        },
        albumAccessCall = {
            api.listPresentationGroupMembers(
                bearer(token),
                albumId,
                groupId,
            ).items
        },
    )
}
