/*
 * Dissolves a presentation group in an album through familyThenAlbumAccess, in the same way that
 * group members are listed. It passes a family-scoped patch call, an album-access patch call, the
 * HTTP error mapper and the stale-family-id refresher.
 */
package com.sysatra.core.network

import com.sysatra.core.model.PatchPresentationGroupRequest
import com.sysatra.core.model.PatchPresentationGroupResponse

internal suspend fun SysaTraRepository.patchPresentationGroupFor(
    dissolved: Boolean,
    viaAlbumAccess: Boolean,
    familyId: String?,
    albumId: String,
    groupId: Long,
    token: String,
): PatchPresentationGroupResponse {
    // Only dissolving is supported, so dissolved=false throws IllegalArgumentException before the
    // token store or network is touched.
    require(dissolved) { "patchPresentationGroup requires dissolved=true" }
    // One request body is built up front and shared by both call lambdas, whichever path runs.
    val body = PatchPresentationGroupRequest(dissolved = true)
    // As with listing, a null or blank familyId falls back to the stored family's id, or to null
    // when none is stored.
    val fid = familyId?.takeIf { it.isNotBlank() } ?: tokenStore.getFamily()?.id
    return familyThenAlbumAccess(
        viaAlbumAccess = viaAlbumAccess,
        familyId = fid,
        mapHttp = ::mapHttpException,
        refreshStaleFamilyId = ::refreshedFamilyIdAfterAccessDenied,
        familyCall = { fam ->
            api.patchFamilyPresentationGroup(
                bearer(token),
                fam,
                albumId,
                groupId,
                body,
            )
        },
        albumAccessCall = {
            api.patchPresentationGroup(
                bearer(token),
                albumId,
                groupId,
                body,
            )
        },
    )
}
