/*
 * Queues a one-time PersonCentroidRefreshWorker run through WorkManager under a fixed unique name.
 */
package com.sysatra.app.people

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PersonCentroidRefreshScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun scheduleRefresh() {
        val request = OneTimeWorkRequestBuilder<PersonCentroidRefreshWorker>()
            .build()
        // KEEP drops this request while one with the same name is still pending or running, so a
        // burst of calls yields a single refresh.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    companion object {
        private const val WORK_NAME = "person_centroid_refresh"
    }
}
