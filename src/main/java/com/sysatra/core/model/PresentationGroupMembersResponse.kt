/*
 * Serializable AlbumPhotoDto item list; missing items decode as an empty list.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PresentationGroupMembersResponse(
    val items: List<AlbumPhotoDto> = emptyList(),
)
