package com.sysatra.app.indexing

import android.content.Context
import android.os.Looper
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.sysatra.app.di.AppEntryPoint
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.feature.common.LibraryScanProgress
import com.sysatra.feature.common.TurboScanThermalPhase
import dagger.hilt.android.EntryPointAccessors
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Scan progress as the app's singletons keep it: the turbo scan under thermal pressure, and the
 * bridge that mirrors the "library_initial_index" work into the progress store.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryScanProgressAppTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val app = EntryPointAccessors.fromApplication(context, AppEntryPoint::class.java)
    private val store = app.libraryScanProgressStore()

    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitProgress(what: String, test: (LibraryScanProgress) -> Boolean) {
        // The turbo scan reads the thermal status every 2 s on a background thread.
        repeat(600) {
            if (test(store.progress.value)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        fail("no $what; last: ${store.progress.value}")
    }

    @Test
    fun aTurboScanFallsBackToTheBackgroundWhenTheDeviceOverheats() {
        app.libraryScanSchedulerGateway().startTurboScan()
        awaitProgress("turbo mode") { it.isTurboActive }

        shadowOf(context.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)

        awaitProgress("demotion") { !it.isTurboActive }
        // The scan itself is not stopped.
        assertFalse(store.isHardStopRequested())
        assertEquals(TurboScanThermalPhase.Normal, store.progress.value.thermalPhase)
    }

    /** Stands in for the index worker under the bridge's unique work name. */
    class ReportingIndexWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            setProgress(workDataOf("scan_processed" to 3, "scan_total" to 4))
            // Runs until the test has seen that progress in the store.
            progressSeen.await()
            return Result.success()
        }

        companion object {
            val progressSeen = CompletableDeferred<Unit>()
        }
    }

    @Test
    fun theIndexWorksProgressAndCompletionReachTheStore() {
        // Only the store is checked: the profile preferences and WorkManager are process-wide, and
        // the bridges of earlier tests' applications still observe the same work. With the first
        // completion marked as shown, no bridge writes the preferences after the test has ended.
        runBlocking { ProfilePreferencesStore(context).setHasShownFirstCompletionMoment(true) }
        WorkManager.getInstance(context).enqueueUniqueWork(
            LibraryIndexScheduler.WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ReportingIndexWorker>().build(),
        )

        awaitProgress("running progress") { it.isRunning && it.totalCount == 4 && it.processedCount == 3 }
        ReportingIndexWorker.progressSeen.complete(Unit)
        awaitProgress("completion") { !it.isRunning && it.processedCount == 4 }
    }
}
