package com.sysatra.feature.common

/** State of a library capability, used for status copy. */
enum class LibraryCapabilityPhase {
    Checking,
    Waiting,
    Working,
    Finalizing,
    Ready,
    Disabled,
    ;

    /**
     * Ready and Disabled are not pending, so pause copy skips them.
     */
    fun isPending(): Boolean =
        this == Checking || this == Waiting || this == Working || this == Finalizing
}
