/*
 * Runs the person centroid cache refresh as a WorkManager job; any exception becomes Result.retry,
 * so WorkManager runs it again later.
 */
package com.sysatra.app.people

import android.content.Context
import android.util.Log
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sysatra.feature.people.PersonCentroidCache
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

@HiltWorker
class PersonCentroidRefreshWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val centroidCache: PersonCentroidCache,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        centroidCache.refreshFromServer()
        Result.success()
    } catch (_: Exception) {
        Result.retry()
    } finally {
        // The finally block runs on every outcome; isStopped is true only when WorkManager stopped
        // the job, and stopReason is logged to say why.
        if (isStopped) {
            Log.w(TAG, "stopped reason=$stopReason")
        }
    }

    private companion object {
        const val TAG = "PersonCentroidRefreshWorker"
    }
}
