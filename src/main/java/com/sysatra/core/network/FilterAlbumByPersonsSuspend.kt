package com.sysatra.core.network

internal class FilterAlbumByPersonsSuspend(
    private val personIds: List<String>,
    private val familyId: String?,
    private val repository: SysaTraRepository,
    private val albumId: String,
) : suspend (String) -> Set<String> {
    override suspend fun invoke(token: String): Set<String> {
        // Ids go as one comma-separated value, e.g. ["a", "b"] gives "a,b"; an empty list gives
        // "".
        val idsParam = personIds.joinToString(",")
        // Family and shared filters share the same token, album and ids; guest shared-with-me
        // access is disabled.
        return familyThenAlbumAccess(
            allowSharedWithMeForGuest = false,
            familyId = familyId,
            mapException = FilterAlbumMapExceptionFunction(repository),
            refreshFamilyId = FilterAlbumRefreshFamilyIdFunction(repository),
            familyAlbumFilter = FilterFamilyAlbumSuspend(repository, token, albumId, idsParam),
            sharedAlbumFilter = FilterSharedAlbumSuspend(repository, token, albumId, idsParam),
        )
    }
}
