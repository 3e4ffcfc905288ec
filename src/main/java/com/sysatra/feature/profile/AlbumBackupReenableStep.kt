/*
 * Names the steps for re-enabling album backup, which AlbumBackupReenableSteps puts in order.
 */
package com.sysatra.feature.profile

internal enum class AlbumBackupReenableStep {
    EnsureRollingShell,
    RequeuePrivateMembers,
    FlushPendingCreates,
    FlushMembership,
}
