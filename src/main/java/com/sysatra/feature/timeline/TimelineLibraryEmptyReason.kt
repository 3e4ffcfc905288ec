package com.sysatra.feature.timeline

/**
 * Why the library has no media to show.
 */
enum class TimelineLibraryEmptyReason {
    /** Read access to media is missing. */
    NeedsPermission,

    /** Only a limited selection of media is accessible. */
    NeedsPhotoSelection,

    /** Full read access is held but the library has no media. */
    NoPhotosInLibrary,
}
