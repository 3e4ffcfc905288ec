/*
 * Serializable wrapper holding a list of albums under one items field.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumListResponse(
    val items: List<AlbumDto>,
)
