package com.sysatra.core.common

/**
 * APK 下载网络策略（纯函数，无 Android 依赖）：
 * WiFi 自动下载，仅移动网络需用户确认；断网不可下载。
 */
object AppUpdateNetworkPolicy {

    /**
     * 是否需要在下载前二次确认移动网络流量。
     * @return true = 当前为移动网络（非 WiFi），需确认；false = WiFi 或断网。
     */
    fun needsCellularConfirm(isOnline: Boolean, isOnWifi: Boolean): Boolean = isOnline && !isOnWifi
}
