/*
 * Exposes the repository's family id refresh after access denial as a suspend callable.
 */
package com.sysatra.core.network

internal class AlbumPhotosFamilyIdRefresher(private val repository: SysaTraRepository) {
    suspend operator fun invoke(): String? = repository.refreshedFamilyIdAfterAccessDenied()
}
