package com.sysatra.feature.albums

/** Text for removing photos from an album by dragging. */
internal object AlbumDragRemoveCopy {
    fun forbiddenRes(): Int = R.string.albums_drag_remove_forbidden
}
