/*
 * Carries one album's id with optional album details, moderation and contribution flags, and
 * uploader.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDto

data class SinglePhotoAddToAlbumHostMembership(
    val albumId: String,
    val album: AlbumDto? = null,
    val canModerate: Boolean = false,
    val canContribute: Boolean = false,
    val uploadedBy: String? = null,
)
