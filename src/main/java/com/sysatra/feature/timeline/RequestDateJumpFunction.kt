/*
 * Wraps requestDateJump as a callback that takes an epoch-millisecond timestamp.
 */
package com.sysatra.feature.timeline

internal class RequestDateJumpFunction(private val receiver: TimelineViewModel) : (Long) -> Unit {
    override fun invoke(epochMs: Long) {
        receiver.requestDateJump(epochMs)
    }
}
