/*
 * Runs the default widget feed refresh as a WorkManager job. Any exception thrown by the
 * coordinator becomes a retry request rather than a failure.
 */
package com.sysatra.feature.albums

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class WidgetFeedRefreshWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val coordinator: WidgetFeedCoordinator,
) : CoroutineWorker(context, params) {

    /**
     * runCatching also catches coroutine cancellation, so a cancelled refresh is likewise reported
     * as retry.
     */
    override suspend fun doWork(): Result = runCatching { coordinator.refreshDefaultFeed() }
        .fold(onSuccess = { Result.success() }, onFailure = { Result.retry() })
        .also {
            // Only logs when WorkManager has stopped the worker, and the chosen result is returned
            // unchanged.
            if (isStopped) {
                Log.w(TAG, "stopped reason=$stopReason")
            }
        }

    private companion object {
        const val TAG = "WidgetFeedRefreshWorker"
    }
}
