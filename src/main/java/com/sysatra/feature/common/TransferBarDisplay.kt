/*
 * Closed set of states a transfer bar can show; only Paused carries a reason.
 */
package com.sysatra.feature.common

sealed interface TransferBarDisplay {
    data object Syncing : TransferBarDisplay
    data class Paused(val reason: TransferPauseReason) : TransferBarDisplay
    data object Failure : TransferBarDisplay
    data object Completed : TransferBarDisplay
}
