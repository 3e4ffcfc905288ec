package com.sysatra.feature.people

/** Sort direction by photo-taken date. */
enum class PhotoTakenSortDirection {
    /**
     * Reordering these entries changes their ordinals.
     */
    NewestFirst,
    OldestFirst,
}
