package com.sysatra.core.database

/**
 * A device album offered for printing, identified by its id.
 */
data class LocalAlbumProjection(
    val id: String,
)
