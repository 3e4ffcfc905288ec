/*
 * Calls the shared-album filter endpoint, which takes no family id, and returns the matched
 * fingerprint ids as a set, so duplicates collapse.
 */
package com.sysatra.core.network

internal class FilterSharedAlbumSuspend(
    private val repository: SysaTraRepository,
    private val token: String,
    private val albumId: String,
    private val idsParam: String,
) : suspend () -> Set<String> {
    override suspend fun invoke(): Set<String> {
        val result =
            repository.api.filterSharedAlbumByPersons(
                repository.bearer(token),
                albumId,
                idsParam,
            )
        return result.fingerprintIds.toSet()
    }
}
