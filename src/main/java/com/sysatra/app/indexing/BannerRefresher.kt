/*
 * Waits, then calls publishBanner with the same lock, worker and mutable references on every pass,
 * so each call reads and updates one shared set of posted state. Any failure other than
 * cancellation is logged and the loop goes on.
 */
package com.sysatra.app.indexing

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex

/**
 * Republishes the banner every two seconds while the scope is active.
 */
internal class BannerRefresher(
    private val publishLock: Mutex,
    private val worker: LibraryIndexPriorityWorker,
    private val promoted: Ref.BooleanRef,
    private val releaseForeground: Ref.BooleanRef,
    private val posted: Ref.ObjectRef<Pair<Int, Int>?>,
    private val postedPaused: Ref.BooleanRef,
    private val postedAtMs: Ref.LongRef
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // The delay comes before the publish, so nothing is published as soon as the loop
            // starts.
            delay(2_000)
            try {
                publishBanner(
                    publishLock,
                    worker,
                    promoted,
                    releaseForeground,
                    posted,
                    postedPaused,
                    postedAtMs
                )
            } catch (e: CancellationException) {
                // Rethrown so the coroutine can stop; otherwise the Throwable catch below would
                // swallow it and keep looping.
                throw e
            } catch (e: Throwable) {
                Log.w("LibraryIndexPriorityWorker", "banner refresh failed", e)
            }
        }
    }
}
