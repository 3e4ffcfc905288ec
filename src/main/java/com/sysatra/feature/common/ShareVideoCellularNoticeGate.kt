/*
 * A stateless one-expression gate that the caller evaluates with the current network and prompt
 * state. For example, online on cellular after an earlier prompt, (true, false, true), gives
 * false.
 */
package com.sysatra.feature.common

/** 分享视频移动网络流量提示闸门：在线、非 WiFi 且尚未提示时展示。 */
object ShareVideoCellularNoticeGate {
    fun shouldShowNotice(
        isOnline: Boolean,
        isOnWiFi: Boolean,
        hasPrompted: Boolean,
    ): Boolean = isOnline && !isOnWiFi && !hasPrompted
}
