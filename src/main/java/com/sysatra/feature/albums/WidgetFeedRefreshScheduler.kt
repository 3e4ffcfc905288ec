/*
 * Enqueues WidgetFeedRefreshWorker as an hourly WorkManager job under a fixed unique name, as a
 * fallback refresh of the widget feed.
 */
package com.sysatra.feature.albums

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WidgetFeedRefreshScheduler @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    fun schedulePeriodicFallback() {
        val request = PeriodicWorkRequestBuilder<WidgetFeedRefreshWorker>(1, TimeUnit.HOURS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    private companion object {
        const val UNIQUE_WORK = "sysatra.widget.feed.refresh"
    }
}
