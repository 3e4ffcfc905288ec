/*
 * Reasons a transfer can pause, each mapped to a Chinese user-facing label.
 */
package com.sysatra.feature.common

enum class TransferPauseReason {
    BlockedByWifi,
    NetworkUnavailable,
    LowPowerMode,
    DeferredByScheduler,
    Stalled,
    ;

    /**
     * The exhaustive when forces a label for every new reason.
     */
    fun localizedLabel(): String = when (this) {
        BlockedByWifi -> "待 Wi-Fi 后继续同步"
        NetworkUnavailable -> "网络不可用，稍后继续同步"
        LowPowerMode -> "低电量模式，稍后继续同步"
        DeferredByScheduler -> "稍后继续同步"
        Stalled -> "同步暂停，稍后重试"
    }
}
