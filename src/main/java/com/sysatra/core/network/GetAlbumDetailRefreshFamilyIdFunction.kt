/*
 * Wraps refreshedFamilyIdAfterAccessDenied as a suspend function value and returns its id or null.
 */
package com.sysatra.core.network

internal class GetAlbumDetailRefreshFamilyIdFunction(
    private val receiver: SysaTraRepository,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        return receiver.refreshedFamilyIdAfterAccessDenied()
    }
}
