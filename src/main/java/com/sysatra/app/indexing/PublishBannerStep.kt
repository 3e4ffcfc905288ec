/*
 * Publishes the banner once, then ends the current work by throwing a signal exception when either
 * condition holds. If releaseForeground is set, it throws OrganizingCapsuleSettled. Otherwise, if
 * the background slice has elapsed since startedAt, it throws BackgroundSliceElapsed. Because the
 * foreground check comes first, OrganizingCapsuleSettled wins when both conditions hold.
 */
package com.sysatra.app.indexing

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

internal class PublishBannerStep(
    private val releaseForeground: Ref.BooleanRef,
    private val publishLock: Mutex,
    private val worker: LibraryIndexPriorityWorker,
    private val promoted: Ref.BooleanRef,
    private val posted: Ref.ObjectRef<Pair<Int, Int>?>,
    private val postedPaused: Ref.BooleanRef,
    private val postedAtMs: Ref.LongRef,
    private val startedAt: Long
) {
    suspend fun run() {
        publishBanner(
            publishLock,
            worker,
            promoted,
            releaseForeground,
            posted,
            postedPaused,
            postedAtMs
        )
        if (releaseForeground.element) {
            throw LibraryIndexPriorityWorker.OrganizingCapsuleSettled()
        }
        if (PriorityWorkerBackgroundSlice.backgroundSliceElapsed(promoted, startedAt)) {
            throw LibraryIndexPriorityWorker.BackgroundSliceElapsed()
        }
    }
}
