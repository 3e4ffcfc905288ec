/*
 * Names four original-image states, which SharedAlbumPhotoDto.originalStateEnum picks from its raw
 * string.
 */
package com.sysatra.core.model

enum class SharedPhotoOriginalState {
    SHARE_ONLY,
    ORIGINAL_PENDING,
    ORIGINAL_AVAILABLE,
    ORIGINAL_EXPIRED
}
