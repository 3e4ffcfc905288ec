/*
 * Bridges the Douyin callback activity and a suspended share call. A caller registers its
 * continuation, and complete or cancel then resumes it with true or false. A failed complete also
 * stores the callback's codes, which the caller can read once through consumeLastFailure.
 */
package com.sysatra.app.douyin

import android.util.Log

import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** Routes share callbacks from [DouYinEntryActivity] to a waiting share call. */
object DouyinShareCallbackDispatcher {
    private const val TAG = "DouyinShareCallback"
    /**
     * Holds at most one waiting share; a new register replaces the previous continuation and
     * resumes it with false.
     */
    private val pending = AtomicReference<Continuation<Boolean>?>(null)
    private val lastFailure = AtomicReference<DouyinShareFailure?>(null)

    fun register(continuation: Continuation<Boolean>) {
        // Clears any stale failure before the new share begins.
        lastFailure.set(null)
        pending.getAndSet(continuation)?.resume(false)
    }

    fun complete(
        success: Boolean,
        errorCode: Int = 0,
        subErrorCode: Int = 0,
        errorMsg: String? = null,
    ) {
        if (!success) {
            lastFailure.set(
                DouyinShareFailure(
                    errorCode = errorCode,
                    subErrorCode = subErrorCode,
                    errorMsg = errorMsg,
                ),
            )
        }
        // getAndSet makes sure a continuation is resumed only once. With nothing pending, the only
        // effect is that a failure gets recorded.
        pending.getAndSet(null)?.resume(success)
    }

    fun cancel() {
        pending.getAndSet(null)?.resume(false)
    }

    /**
     * Returns null after the first read.
     */
    fun consumeLastFailure(): DouyinShareFailure? = lastFailure.getAndSet(null)

    fun logResult(errorCode: Int, subErrorCode: Int, errorMsg: String?) {
        Log.i(
            TAG,
            "douyin share callback errorCode=$errorCode subErrorCode=$subErrorCode msg=${errorMsg ?: ""}",
        )
    }
}
