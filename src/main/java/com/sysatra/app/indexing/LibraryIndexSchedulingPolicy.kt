/*
 * Maps the WorkManager states of the library index jobs to two kinds of decision: whether one job
 * must wait for another, and which ExistingWorkPolicy a new enqueue should use. Every function is
 * pure and takes a WorkInfo.State that may be null, meaning there is no prior work, and null falls
 * through to the else branches. isWorkActive counts RUNNING, ENQUEUED and BLOCKED as active. The
 * full index deferral, place metadata and general enqueue rules build on it. The priority rules
 * also treat ENQUEUED work that has already attempted a run as a separate case.
 */
package com.sysatra.app.indexing

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo

/** Enqueue / replace decisions for library index work. */
object LibraryIndexSchedulingPolicy {

    fun isWorkActive(state: WorkInfo.State?): Boolean = when (state) {
        WorkInfo.State.RUNNING,
        WorkInfo.State.ENQUEUED,
        WorkInfo.State.BLOCKED,
        -> true
        else -> false
    }

    /** Priority yields to a running or blocked full index, and to one enqueued on its first attempt. */
    fun shouldDeferPriorityWhileFullIndexActive(
        fullIndexState: WorkInfo.State?,
        runAttemptCount: Int = 0,
    ): Boolean = when (fullIndexState) {
        WorkInfo.State.RUNNING,
        WorkInfo.State.BLOCKED,
        -> true
        // An enqueued full index only holds priority back on its first attempt; once
        // runAttemptCount is above 0, a retrying full index no longer defers priority work.
        WorkInfo.State.ENQUEUED -> runAttemptCount == 0
        else -> false
    }

    /** Full index never starts while Priority Index is running or queued. */
    fun shouldDeferFullIndexWhilePriorityActive(priorityState: WorkInfo.State?): Boolean =
        isWorkActive(priorityState)

    fun resolvePriorityEnqueuePolicy(
        priorState: WorkInfo.State?,
        runAttemptCount: Int,
        preferReplace: Boolean,
    ): ExistingWorkPolicy = when {
        preferReplace -> ExistingWorkPolicy.REPLACE
        // Enqueued work that has already tried to run is replaced, not kept, so a retrying job
        // cannot block a new priority request. Only RUNNING or a first-attempt ENQUEUED state is
        // kept.
        priorState == WorkInfo.State.ENQUEUED && runAttemptCount > 0 -> ExistingWorkPolicy.REPLACE
        priorState == WorkInfo.State.RUNNING || priorState == WorkInfo.State.ENQUEUED -> ExistingWorkPolicy.KEEP
        else -> ExistingWorkPolicy.REPLACE
    }

    /** Keeps in-flight place metadata work; otherwise replaces it. */
    fun resolvePlaceMetadataEnqueuePolicy(priorState: WorkInfo.State?): ExistingWorkPolicy =
        when {
            isWorkActive(priorState) -> ExistingWorkPolicy.KEEP
            else -> ExistingWorkPolicy.REPLACE
        }

    fun resolveEnqueuePolicy(
        needsFullIndex: Boolean,
        priorState: WorkInfo.State?,
        incremental: Boolean = false,
        allPhotosPending: Boolean = false,
    ): ExistingWorkPolicy = when {
        // The order matters: the incremental and all-photos-pending cases must come before the
        // plain active check, or active work would be kept. Example: incremental=true with RUNNING
        // gives REPLACE, and incremental=false with RUNNING gives KEEP.
        incremental && isWorkActive(priorState) -> ExistingWorkPolicy.REPLACE
        allPhotosPending && isWorkActive(priorState) -> ExistingWorkPolicy.REPLACE
        isWorkActive(priorState) -> ExistingWorkPolicy.KEEP
        // With no active work, a needed full index replaces. Otherwise only FAILED or CANCELLED
        // work is replaced, and SUCCEEDED or null gives KEEP. For unique work, KEEP still enqueues
        // when no work of that name exists.
        needsFullIndex -> ExistingWorkPolicy.REPLACE
        priorState == WorkInfo.State.FAILED || priorState == WorkInfo.State.CANCELLED ->
            ExistingWorkPolicy.REPLACE
        else -> ExistingWorkPolicy.KEEP
    }
}
