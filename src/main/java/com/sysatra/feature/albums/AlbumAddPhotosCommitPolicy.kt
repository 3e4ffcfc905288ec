package com.sysatra.feature.albums

/**
 * Add-photos commit policy.
 */
object AlbumAddPhotosCommitPolicy {
    /** Whether `commit` waits for the server add before the local add. Never: photos are added locally first. */
    fun shouldAwaitServerAdd(): Boolean = false

    /** Resolve missing remote fingerprints before the local add only if the server sync will run. */
    fun shouldEnsureFingerprintsBeforeLocalAdd(needsServerSync: Boolean): Boolean = needsServerSync
}
