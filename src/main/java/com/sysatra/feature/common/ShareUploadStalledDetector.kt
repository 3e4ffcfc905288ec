/*
 * Decides whether a share upload batch has stalled, using three pieces of mutable state: the time
 * of the last progress, a count of consecutive in-flight skips, and any exclusive pause reason.
 * The reporter feeds it cycle, progress, skip and pause events, and calls shouldMarkStalled at
 * each batch end.
 */
package com.sysatra.feature.common

import javax.inject.Inject
import javax.inject.Singleton

private const val STALLED_TIMEOUT_MILLIS = 60_000L

/**
 * 判断分享上传批次是否停滞。
 */
@Singleton
class ShareUploadStalledDetector @Inject constructor() {
    private var lastProgressAtMillis: Long = 0L
    private var consecutiveInflightSkips: Int = 0
    private var exclusivePauseReason: TransferPauseReason? = null

    fun onCycleBegin(nowMillis: Long = System.currentTimeMillis()) {
        lastProgressAtMillis = nowMillis
        consecutiveInflightSkips = 0
        exclusivePauseReason = null
    }

    fun onProgress(nowMillis: Long = System.currentTimeMillis()) {
        lastProgressAtMillis = nowMillis
        consecutiveInflightSkips = 0
    }

    fun onInflightSkip() {
        // 并发排队跳过不算进展，连续跳过累计后再判停
        consecutiveInflightSkips++
    }

    fun onExclusivePause(reason: TransferPauseReason?) {
        exclusivePauseReason = when (reason) {
            TransferPauseReason.BlockedByWifi,
            TransferPauseReason.NetworkUnavailable,
            TransferPauseReason.DeferredByScheduler,
            TransferPauseReason.LowPowerMode -> reason
            // 停滞不阻断 timeout 判定
            TransferPauseReason.Stalled -> null
            null -> null
        }
    }

    fun consecutiveInflightSkipCount(): Int = consecutiveInflightSkips

    fun shouldMarkStalled(
        uploading: Int,
        hasInflightLocalId: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
        stalledTimeoutMs: Long = STALLED_TIMEOUT_MILLIS,
    ): Boolean {
        // 与独占暂停（WiFi/网络不可用/调度延后/低电）重叠时不判停
        if (exclusivePauseReason != null) return false
        // There is no stall without some sign of work: uploads counted, ids in flight, or skipped
        // attempts.
        if (uploading <= 0 && !hasInflightLocalId && consecutiveInflightSkips <= 0) return false
        // A clock still at 0 means no cycle or progress has been seen yet.
        if (lastProgressAtMillis <= 0L) return false
        // For example, last progress at 10,000 and now at 70,000 gives 60,000, which meets the
        // default timeout and returns true.
        return nowMillis - lastProgressAtMillis >= stalledTimeoutMs
    }
}
