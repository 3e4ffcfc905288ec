/*
 * Immutable pair of an album ID and a photo ID.
 */
package com.sysatra.core.common

data class AlbumPhotoDeepLink(val albumId: String, val photoId: String)
