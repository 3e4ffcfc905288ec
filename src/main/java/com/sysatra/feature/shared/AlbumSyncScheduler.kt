/*
 * Flushes pending album sync work right away through the foreground work coordinator, then
 * schedules a delayed WorkManager job under one unique name. Both steps run only when the service
 * allows flushing and reports pending work. The follow-up job is queued after the flush whether or
 * not it threw, so bursts of calls collapse into one delayed run.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.sysatra.feature.common.ForegroundWorkCoordinator
import com.sysatra.feature.common.ForegroundWorkKind
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncScheduler
    @Inject
    constructor(
        @ApplicationContext
        private val context: Context,
        private val albumSyncService: AlbumSyncService,
        private val foregroundWorkCoordinator: ForegroundWorkCoordinator,
    ) {
        fun scheduleFlushAllCoalesced() {
            foregroundWorkCoordinator.enqueue(ForegroundWorkKind.AlbumServerSync, null) {
                if (albumSyncService.canScheduleFlush() && albumSyncService.hasPendingFlushWork()) {
                    try {
                        albumSyncService.flushAllPending()
                    } finally {
                        // Queued even if flushAllPending throws, so the worker retries the
                        // pending work.
                        enqueueCoalesced()
                    }
                }
            }
        }

        // REPLACE cancels any job with this name that has not run yet and restarts the 2,000 ms
        // delay. Five calls within two seconds therefore leave one job, due two seconds after the
        // last call.
        internal fun enqueueCoalesced() {
            val request =
                OneTimeWorkRequest.Builder(AlbumSyncWorker::class.java)
                    .setInitialDelay(AlbumSyncCoalescePolicy.debounceMs, TimeUnit.MILLISECONDS)
                    .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                AlbumSyncCoalescePolicy.uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
