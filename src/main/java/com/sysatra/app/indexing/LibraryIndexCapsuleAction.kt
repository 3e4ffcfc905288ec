package com.sysatra.app.indexing

/** Action offered by the library indexing capsule. */
internal enum class LibraryIndexCapsuleAction {
    /**
     * Pause and Resume are the only actions the capsule offers.
     */
    Pause,
    Resume,
}
