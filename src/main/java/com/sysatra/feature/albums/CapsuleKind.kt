/*
 * Capsule states: syncing with a count, completed, paused with a reason, or partially failed with
 * a failure count.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.TransferPauseReason

private sealed interface CapsuleKind {
    data class Syncing(val count: Int) : CapsuleKind
    data object Completed : CapsuleKind
    data class Paused(val reason: TransferPauseReason) : CapsuleKind
    data class PartialFailure(val failed: Int) : CapsuleKind
}
