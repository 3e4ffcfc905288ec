package com.sysatra.feature.shared

/** Access state of the original in the photo viewer. */
enum class PhotoViewerOriginalAccess {
    /** No original download path for this viewer. */
    NotApplicable,

    /** Viewer may request the original. */
    Requestable,

    /** Requested; original not ready yet. */
    Pending,

    /** Original is already saved. */
    AlreadySaved,

    /** Viewer declined. */
    Declined,

    /** Original can be downloaded. */
    ReadyToDownload,

    /** Cached original is ready but not yet saved. */
    CachedReadyToSave,
}
