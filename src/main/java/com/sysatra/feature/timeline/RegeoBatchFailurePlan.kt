/*
 * Carries one batch item's disposition with flags naming which failure-recording, requeue,
 * server-miss, retry and GET-fallback actions apply.
 */
package com.sysatra.feature.timeline

data class RegeoBatchFailurePlan(
    val disposition: RegeoBatchItemDisposition,
    val recordTerminalFailure: Boolean,
    val recordAttemptFailure: Boolean,
    val requeueForPlatform: Boolean,
    val markServerMiss: Boolean,
    val scheduleServerRetry: Boolean,
    val allowsServerGetFallback: Boolean
)
