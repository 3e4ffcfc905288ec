/*
 * Runs a WorkManager job that only calls the index service's place-metadata pass while in the
 * foreground. It posts one PlaceMetadata-kind notification with counts (0, 0) and never updates
 * progress afterwards, then returns success, or retry on any Throwable. WORK_NAME is a public
 * constant, unlike the private log tag.
 */
package com.sysatra.app.indexing

import android.content.Context
import android.util.Log

import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/** 图库后台元数据：只回填 place 字段，不跑内容向量流水线。 */
@HiltWorker
class LibraryPlaceMetadataWorker
    @AssistedInject
    constructor(
        @Assisted context: Context,
        @Assisted params: WorkerParameters,
        private val indexService: LibraryIndexService,
    ) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result =
            try {
                Log.i(TAG, "start place metadata attempt=$runAttemptCount")
                // Foreground is set before the pass; if this throws, the pass is skipped and the
                // job retries.
                setForeground(
                    LibraryIndexForeground.create(
                        applicationContext,
                        0,
                        0,
                        LibraryIndexForegroundKind.PlaceMetadata,
                    ),
                )
                indexService.runPlaceMetadataOnly()
                Log.i(TAG, "success place metadata")
                Result.success()
            } catch (e: Throwable) {
                Log.e(TAG, "place metadata failed attempt=$runAttemptCount", e)
                // Every failure is retried, and the attempt count is logged with it.
                Result.retry()
            } finally {
                // Runs after either outcome and logs the reason only when the worker was stopped.
                if (isStopped) {
                    Log.w(TAG, "stopped reason=$stopReason")
                }
            }

        companion object {
            private const val TAG = "LibraryPlaceMetadataWorker"
            const val WORK_NAME = "library_place_metadata"
        }
    }
