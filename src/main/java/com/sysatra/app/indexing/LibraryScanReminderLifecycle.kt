/*
 * Keeps the resume reminder in step with whether the app is in the foreground. install registers
 * one observer on the process lifecycle: when the app starts, it tells the scheduler the user came
 * back, and when it stops, it re-evaluates the reminder with the user marked as away. refresh
 * reads the current values of the scan progress, place coverage and analysis preference stores,
 * then merges them into one capability snapshot. It passes the scheduler the flags derived from
 * that snapshot. clearOnHardStop forwards straight to the scheduler's clear.
 */
package com.sysatra.app.indexing

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.sysatra.feature.common.LibraryAnalysisPreferences
import com.sysatra.feature.common.LibraryCapabilitySnapshots
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.LibraryScanReminderVisibility
import com.sysatra.feature.common.PlaceCoverageStore
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Observes process foreground / background transitions once, via a [DefaultLifecycleObserver],
 * to keep the resume reminder in sync with the app's visibility.
 */
@Singleton
class LibraryScanReminderLifecycle @Inject constructor(
  private val reminderScheduler: LibraryScanReminderScheduler,
  private val scanProgressStore: LibraryScanProgressStore,
  private val placeCoverageStore: PlaceCoverageStore,
  private val analysisPreferences: LibraryAnalysisPreferences,
) {
  /**
   * Set on the first install call, so later calls return early instead of adding another observer
   * to the process lifecycle.
   */
  private var installed = false

  fun install() {
    if (installed) return
    installed = true
    ProcessLifecycleOwner.get().lifecycle.addObserver(
      object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          reminderScheduler.didReturnToApp()
        }

        override fun onStop(owner: LifecycleOwner) {
          refresh(userIsInForeground = false)
        }
      },
    )
  }

  /**
   * Reads each store's current value once rather than collecting it, so the decision reflects
   * state at the moment of the call. A paused scan turns into allowsBackgroundProcessing = false.
   */
  fun refresh(userIsInForeground: Boolean) {
    val progress = scanProgressStore.progress.value
    val snapshot =
      LibraryCapabilitySnapshots.resolve(
        coverage = placeCoverageStore.snapshot.value,
        scan = progress,
        prefs = analysisPreferences.snapshot.value,
      )
    reminderScheduler.refresh(
      allowsBackgroundProcessing = !progress.isPaused,
      engineWorkRemains = LibraryScanReminderVisibility.engineWorkRemains(snapshot),
      capabilities = LibraryScanReminderVisibility.capabilityState(snapshot),
      userIsInForeground = userIsInForeground,
    )
  }

  /** Clears the reminder selection and cancels pending alarms and the resume notification. */
  fun clearOnHardStop() {
    reminderScheduler.clear()
  }
}
