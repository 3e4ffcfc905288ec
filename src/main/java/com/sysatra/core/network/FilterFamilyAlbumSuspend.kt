/*
 * Calls the family-scoped album filter endpoint. The token, album and joined person ids are fixed
 * at construction, and the family id is supplied on each call.
 */
package com.sysatra.core.network

internal class FilterFamilyAlbumSuspend(
    private val repository: SysaTraRepository,
    private val token: String,
    private val albumId: String,
    private val idsParam: String,
) : suspend (String) -> Set<String> {
    override suspend fun invoke(resolvedFamilyId: String): Set<String> {
        val result =
            repository.api.filterFamilyAlbumByPersons(
                repository.bearer(token),
                resolvedFamilyId,
                albumId,
                idsParam,
            )
        // Converting to a set drops any duplicate fingerprint ids.
        return result.fingerprintIds.toSet()
    }
}
