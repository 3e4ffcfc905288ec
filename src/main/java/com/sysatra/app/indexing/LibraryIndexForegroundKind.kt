package com.sysatra.app.indexing

/** Which library foreground work is running — determines notification id and copy. */
enum class LibraryIndexForegroundKind {
    /** Library content scan. */
    Content,

    /** Place metadata pass. */
    PlaceMetadata,
}
