/*
 * Four constant choices for how an album list is ordered.
 */
package com.sysatra.core.model

enum class AlbumListSortMode {
    RECENT,
    NAME,
    PHOTO_COUNT,
    CREATED_AT,
}
