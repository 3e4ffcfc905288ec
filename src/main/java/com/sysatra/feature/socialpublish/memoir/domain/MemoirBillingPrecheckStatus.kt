/*
 * Classifies the quota precheck outcome; failure returns Offline when
 * MemoirOfflineSituation.isOffline agrees, otherwise Unknown, and both count as degraded, though
 * only Offline needs recovery.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/** 配额预检状态。 */
enum class MemoirBillingPrecheckStatus {
    /** 尚无可用快照。 */
    Pending,
    /** 已成功拉取配额。 */
    Known,
    /** 拉取失败（非明确离线）。 */
    Unknown,
    /** 离线，无法预检配额。 */
    Offline,
    ;

    val isDegraded: Boolean get() = this == Unknown || this == Offline
    val needsRecoveryOnReconnect: Boolean get() = this == Offline

    companion object {
        fun failure(isOnline: Boolean, error: Throwable): MemoirBillingPrecheckStatus =
            if (MemoirOfflineSituation.isOffline(isOnline, error)) Offline else Unknown
    }
}
