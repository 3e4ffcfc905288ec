/*
 * Builds the step order for re-enabling album backup from two flags, and FlushMembership is always
 * the last step.
 */
package com.sysatra.feature.profile

internal object AlbumBackupReenableSteps {
    fun ordered(useMockApi: Boolean, hasFamilyId: Boolean): List<AlbumBackupReenableStep> =
        buildList {
            // With the mock API and no family id, the list holds only FlushMembership.
            if (!useMockApi) {
                add(AlbumBackupReenableStep.EnsureRollingShell)
                add(AlbumBackupReenableStep.RequeuePrivateMembers)
            }
            if (hasFamilyId) add(AlbumBackupReenableStep.FlushPendingCreates)
            add(AlbumBackupReenableStep.FlushMembership)
        }
}
