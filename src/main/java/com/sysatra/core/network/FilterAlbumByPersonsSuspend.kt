/*
 * Finds an album's fingerprints matching given persons by passing familyThenAlbumAccess a
 * family-scoped call and a shared-album call with the same arguments.
 */
package com.sysatra.core.network

internal class FilterAlbumByPersonsSuspend(
    private val personIds: List<String>,
    private val familyId: String?,
    private val repository: SysaTraRepository,
    private val albumId: String,
) : suspend (String) -> Set<String> {
    override suspend fun invoke(token: String): Set<String> {
        // The ids are joined with commas, so ["a", "b"] becomes "a,b", and an empty list gives "".
        val idsParam = personIds.joinToString(",")
        return familyThenAlbumAccess(
            viaAlbumAccess = false,
            familyId = familyId,
            mapHttp = FilterAlbumMapExceptionFunction(repository),
            refreshStaleFamilyId = FilterAlbumRefreshFamilyIdFunction(repository),
            familyCall = FilterFamilyAlbumSuspend(repository, token, albumId, idsParam),
            albumAccessCall = FilterSharedAlbumSuspend(repository, token, albumId, idsParam),
        )
    }
}
