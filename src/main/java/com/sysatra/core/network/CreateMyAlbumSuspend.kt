/*
 * Sends a create-album request as a suspend function of the bearer token. The constructor fixes
 * every album field, and invoke wraps them in one CreateAlbumRequest.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.CreateAlbumRequest
import com.sysatra.core.model.PublishPersonTagItemDto

internal class CreateMyAlbumSuspend(
    private val personTags: List<PublishPersonTagItemDto>?,
    private val repository: SysaTraRepository,
    private val title: String,
    private val type: String,
    private val visibility: String,
    private val albumId: String,
    private val initialFingerprintId: String?,
) : suspend (String) -> AlbumDto {
    override suspend fun invoke(token: String): AlbumDto =
        repository.api.createMyAlbum(
            repository.bearer(token),
            CreateAlbumRequest(
                title = title,
                type = type,
                visibility = visibility,
                albumId = albumId,
                initialFingerprintId = initialFingerprintId,
                // Person tags are only sent together with an initial fingerprint.
                personTags = if (!initialFingerprintId.isNullOrBlank()) {
                    // Keeps only tags with a non-blank fingerprintId and at least one non-blank
                    // person id. If none survive, takeIf turns the empty list into null, so the
                    // request never carries an empty list.
                    personTags?.filter { it.fingerprintId.isNotBlank() && it.personIds.any { id -> id.isNotBlank() } }
                        ?.takeIf { it.isNotEmpty() }
                } else {
                    null
                },
            ),
        )
}
