/*
 * Turns a LibraryCapabilityProgressSnapshot into three answers: whether to offer the reminder, the
 * coarse CapabilityState given to LibraryScanResumeNudgePolicy, and whether engine work remains;
 * each is a pure function of its arguments.
 */
package com.sysatra.feature.common

/**
 * Pure UI gate for the scan affordances. The reminder is only useful while the
 * user is scanning and resumable work remains; a settled capability snapshot is
 * not resumable work.
 */
object LibraryScanReminderVisibility {

    fun shouldOffer(
        scanEnabled: Boolean,
        capability: LibraryCapabilityProgressSnapshot,
    ): Boolean {
        if (!scanEnabled) return false

        val basicOrganizingTotal = capability.basicOrganizingTotal
        // Basic organizing is pending only when the total is known and positive and fewer items
        // are processed; a null processed count counts as 0, so total 10 with processed null is
        // pending.
        val basicOrganizingPending = basicOrganizingTotal?.let { total ->
            val processed = capability.basicOrganizingProcessed ?: 0
            total > 0 && processed < total
        } ?: false
        return capability.hasForegroundWorkRemaining
            || capability.showBanner
            || basicOrganizingPending
            || capability.rows.any { it.phase.isPending() }
    }

    fun capabilityState(
        capability: LibraryCapabilityProgressSnapshot,
    ): LibraryScanResumeNudgePolicy.CapabilityState = when {
        // Empty rows give Unknown rather than Settled, so the policy's Clear path does not fire on
        // an empty snapshot.
        capability.rows.isEmpty() -> LibraryScanResumeNudgePolicy.CapabilityState.Unknown
        capability.rows.any { it.phase.isPending() } -> LibraryScanResumeNudgePolicy.CapabilityState.Pending
        else -> LibraryScanResumeNudgePolicy.CapabilityState.Settled
    }

    fun engineWorkRemains(
        capability: LibraryCapabilityProgressSnapshot,
    ): Boolean = capability.hasForegroundWorkRemaining
        || capability.showBanner
        || capability.rows.any { row ->
            row.phase.isPending() && (row.isRunning || (row.processed ?: 0) > 0)
        }
}
