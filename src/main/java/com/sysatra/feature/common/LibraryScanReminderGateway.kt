/*
 * Declares the contract for scan-resume reminders: request one, re-evaluate it against background,
 * capability and foreground state, react to app return, clear it, or read it back.
 */
package com.sysatra.feature.common

import java.util.Date

interface LibraryScanReminderGateway {
    data class Snapshot(
        val requestedDate: Date?,
        val repeatsForWeek: Boolean,
        val wasArmed: Boolean
    )

    fun requestReminder(at: Date, repeatsForWeek: Boolean = false, now: Date = Date())

    fun refresh(
        allowsBackgroundProcessing: Boolean,
        engineWorkRemains: Boolean,
        capabilities: LibraryScanResumeNudgePolicy.CapabilityState,
        userIsInForeground: Boolean,
        now: Date = Date()
    )

    fun didReturnToApp()

    fun clear()

    /**
     * Returns null when there is no snapshot.
     */
    fun snapshot(): Snapshot?
}
