/*
 * Background job that checks the service's flush gates and pending work again, then flushes.
 * Skipped runs return success, so WorkManager does not schedule them again. Failures are recorded
 * with the circuit breaker and retried until the attempt count reaches five.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlin.coroutines.cancellation.CancellationException

@HiltWorker
class AlbumSyncWorker
    @AssistedInject
    constructor(
        @Assisted
        context: Context,
        @Assisted
        params: WorkerParameters,
        private val albumSyncService: AlbumSyncService,
    ) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            try {
                if (!albumSyncService.canScheduleFlush()) {
                    Log.d(TAG, "skip: flush gates closed attempt=$runAttemptCount")
                    return Result.success()
                }
                if (!albumSyncService.hasPendingFlushWork()) {
                    Log.d(TAG, "skip: no pending flush work attempt=$runAttemptCount")
                    return Result.success()
                }
                try {
                    Log.i(TAG, "flushAllPending start attempt=$runAttemptCount")
                    albumSyncService.flushAllPending()
                    Log.i(TAG, "flushAllPending done")
                    return Result.success()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    Log.e(TAG, "flush failed attempt=$runAttemptCount", error)
                    TransferSyncCircuitBreaker.recordTransientFailure()
                    // runAttemptCount starts at zero, so a failing run with count 5 (the sixth)
                    // returns failure and earlier failures return retry.
                    if (runAttemptCount >= 5) {
                        Log.w(TAG, "flush giving up after $runAttemptCount attempts")
                        return Result.failure()
                    }
                    return Result.retry()
                }
            } finally {
                // Logs why WorkManager stopped the job, on every exit path, including rethrown
                // cancellation.
                if (isStopped) {
                    Log.w(TAG, "stopped reason=${stopReason}")
                }
            }
        }

        companion object {
            private const val TAG = "AlbumSyncWorker"
        }
    }
