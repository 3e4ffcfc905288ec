/*
 * Maps the feature layer's scan commands onto LibraryIndexScheduler, TurboScanController, the
 * enhancement slot and the reminder lifecycle. Most commands forward to one or two of these in a
 * fixed order. applyUserScanMode reduces each user mode to resume, soft pause or hard stop.
 */
package com.sysatra.app.indexing

import com.sysatra.feature.common.LibraryScanSchedulerGateway
import com.sysatra.feature.common.LibraryScanUserMode
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Implements [LibraryScanSchedulerGateway] on top of the concrete [LibraryIndexScheduler] and
 * [TurboScanController].
 */
@Singleton
class LibraryScanSchedulerGatewayImpl
  @Inject
  constructor(
    private val scheduler: LibraryIndexScheduler,
    private val turboScanController: TurboScanController,
    private val reminderLifecycle: LibraryScanReminderLifecycle,
    private val enhancementSlot: LibraryEnhancementSlot,
  ) : LibraryScanSchedulerGateway {
    override fun startTurboScan() {
      scheduler.startTurboScan()
      turboScanController.start()
    }

    override fun demoteTurboToBackground() {
      turboScanController.demoteToBackground()
    }

    override fun stopTurboScan() {
      turboScanController.stop()
    }

    override fun scheduleIndexIfNeeded() {
      scheduler.scheduleIndexIfNeeded()
    }

    override fun refreshModelDownloads() {
      scheduler.refreshModelDownloads()
    }

    // Invalidates the slot before requesting scheduling, so that scheduling pass comes after the
    // change.
    override fun noteEnhancementPriorityChanged() {
      enhancementSlot.invalidate()
      scheduler.scheduleIndexIfNeeded()
    }

    // Keeps turbo work running in the background while content organizing is paused. Reminders are
    // left untouched.
    override fun softPauseOrganizing() {
      turboScanController.demoteToBackground()
      scheduler.pauseContentOrganizing()
    }

    // Only the hard stop also clears the reminder selection, its alarms and its notification.
    override fun hardStopOrganizing() {
      turboScanController.stop()
      scheduler.hardStopOrganizing()
      reminderLifecycle.clearOnHardStop()
    }

    override fun applyUserScanMode(mode: LibraryScanUserMode) {
      when (mode) {
        // Full scan resumes organizing and demotes, rather than starts, turbo scanning.
        // startTurboScan stays a separate call.
        LibraryScanUserMode.FullScan -> {
          scheduler.resumeOrganizing()
          turboScanController.demoteToBackground()
        }
        LibraryScanUserMode.BackgroundOnly -> {
          softPauseOrganizing()
        }
        LibraryScanUserMode.Off -> {
          hardStopOrganizing()
        }
      }
    }
  }
