/*
 * Keeps at most one polling job for the detail last passed to sync, keyed by wishlist id and
 * pending state. It asks wishlistModerationWatchDecision whether to keep, cancel or replace that
 * job.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistDetailDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Coalesces pending-moderation polls per wishlist; cancels without pending. */
class WishlistModerationWatch {
    private var job: Job? = null
    private var key: WishlistModerationWatchKey? = null

    fun sync(scope: CoroutineScope, detail: WishlistDetailDto, block: suspend () -> Unit) {
        val nextKey = WishlistModerationWatchKey(
            wishlistId = detail.id,
            pending = wishlistHasPendingOwnModeration(detail),
        )
        val decision = wishlistModerationWatchDecision(
            previous = key,
            jobActive = job?.isActive == true,
            next = nextKey,
        )
        // For an unchanged pending key, the current job, running or finished, is left alone.
        if (!decision.cancelCurrent && !decision.start) return
        if (decision.cancelCurrent) {
            job?.cancel()
        }
        // The key is updated even when no job starts, so the next sync compares against it.
        key = nextKey
        job = if (decision.start) {
            scope.launch {
                block()
            }
        } else {
            null
        }
    }
}
