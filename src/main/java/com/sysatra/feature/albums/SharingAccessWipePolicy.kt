/*
 * Returns true only for a non-pending album that the user cannot manage and is not known to own.
 */
package com.sysatra.feature.albums

object SharingAccessWipePolicy {
    fun shouldPurgeLocal(
        canManageSharing: Boolean,
        isOwnedByMe: Boolean?,
        isPendingCreate: Boolean,
    ): Boolean {
        if (isPendingCreate) return false
        if (canManageSharing) return false
        // A null ownership counts as not owned, so it also purges.
        return isOwnedByMe != true
    }
}
