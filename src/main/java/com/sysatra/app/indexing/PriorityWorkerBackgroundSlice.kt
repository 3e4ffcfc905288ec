/*
 * Holds the worker's background-slice clock check, plus a top-level publishBanner that forwards
 * its shared Ref holders unchanged to LibraryIndexPriorityWorker.publishBanner.
 */
package com.sysatra.app.indexing

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

/**
 * elapsedRealtime keeps counting through deep sleep, so 480,000 ms is eight minutes since the
 * start; once promoted is set this always answers false.
 */
internal object PriorityWorkerBackgroundSlice {
    // 승격되지 않은 상태로 배경 구간(8분)을 다 썼는지
    fun backgroundSliceElapsed(
        promoted: Ref.BooleanRef,
        since: Long,
    ): Boolean =
        !promoted.element &&
            SystemClock.elapsedRealtime() - since >= 480_000L
}

/** [LibraryIndexPriorityWorker.publishBanner] for the helpers that hold the worker. */
internal suspend fun publishBanner(
    publishLock: Mutex,
    worker: LibraryIndexPriorityWorker,
    promoted: Ref.BooleanRef,
    releaseForeground: Ref.BooleanRef,
    posted: Ref.ObjectRef<Pair<Int, Int>?>,
    postedPaused: Ref.BooleanRef,
    postedAtMs: Ref.LongRef,
) = worker.publishBanner(publishLock, promoted, releaseForeground, posted, postedPaused, postedAtMs)
