package com.sysatra.feature.timeline

/**
 * Policy for full Timeline snapshot rebuilds.
 *
 * Timeline must not depend on legacy full-library materialize.
 */
object TimelineFullSnapshotReloadPolicy {
    /**
     * Compile-time constant; code guarded by it stays unreachable while false.
     */
    const val allowsLegacyFullLibraryMaterialize: Boolean = false
}
