/*
 * Switches scanning into turbo mode and watches the device's thermal status while that mode is on.
 * start puts the progress store into turbo mode and launches a loop that polls the thermal phase
 * every two seconds and publishes it. The loop demotes to background when the phase is Paused.
 * demoteToBackground leaves turbo mode but keeps the scheduled scan, while stop also stops the
 * scheduler's turbo scan. The isActive field and monitorJob are changed under the instance lock.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log
import com.sysatra.feature.common.LibraryScanProgressStore
import com.sysatra.feature.common.TurboScanThermalPhase
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Singleton
class TurboScanController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scanProgressStore: LibraryScanProgressStore,
    private val scheduler: LibraryIndexScheduler,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var monitorJob: Job? = null
    private var isActive = false

    @Synchronized
    fun start() {
        // A repeated start while turbo is already active does nothing, so only one monitor loop
        // runs.
        if (isActive) return
        isActive = true
        scanProgressStore.enterTurboMode()
        Log.i(TAG, "start turboActive=${scanProgressStore.progress.value.isTurboActive}")
        monitorJob?.cancel()
        monitorJob = scope.launch {
            // Here this.isActive is the coroutine's own active state, not the class field, so the
            // loop ends when the job is cancelled.
            while (this.isActive) {
                val phase = readThermalPhase()
                scanProgressStore.setThermalPhase(phase)
                if (phase == TurboScanThermalPhase.Paused) {
                    Log.w(TAG, "thermal paused → demote")
                    // demoteToBackground cancels monitorJob, which is this same coroutine, so the
                    // following delay throws cancellation and the loop stops.
                    demoteToBackground()
                }
                delay(THERMAL_POLL_MS)
            }
        }
    }

    /** Leaves turbo mode without stopping the scheduled scan. */
    @Synchronized
    fun demoteToBackground() {
        if (!isActive) return
        stopMonitoring()
        scanProgressStore.exitTurboMode()
        Log.i(TAG, "demote turboActive=${scanProgressStore.progress.value.isTurboActive}")
    }

    @Synchronized
    fun stop() {
        // Unlike demoteToBackground, this runs even when turbo is not active, and it also tells
        // the scheduler to stop the turbo scan.
        stopMonitoring()
        scanProgressStore.exitTurboMode()
        scheduler.stopTurboScan()
        Log.i(TAG, "stop turboActive=${scanProgressStore.progress.value.isTurboActive}")
    }

    fun keepScreenOn(window: android.view.Window) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun clearKeepScreenOn(window: android.view.Window) {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun stopMonitoring() {
        isActive = false
        monitorJob?.cancel()
        monitorJob = null
    }

    private fun readThermalPhase(): TurboScanThermalPhase {
        // currentThermalStatus is only available from API 29, so older devices always report
        // Normal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return TurboScanThermalPhase.Normal
        }
        val powerManager = context.getSystemService(PowerManager::class.java)
            ?: return TurboScanThermalPhase.Normal
        return when (powerManager.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE,
            PowerManager.THERMAL_STATUS_LIGHT,
            PowerManager.THERMAL_STATUS_MODERATE,
            -> TurboScanThermalPhase.Normal

            // Severe only slows the scan. Any higher status falls to else and pauses, which makes
            // the loop demote.
            PowerManager.THERMAL_STATUS_SEVERE -> TurboScanThermalPhase.Slowdown
            else -> TurboScanThermalPhase.Paused
        }
    }

    companion object {
        private const val TAG = "TurboScanController"
        private const val THERMAL_POLL_MS = 2_000L
    }
}
