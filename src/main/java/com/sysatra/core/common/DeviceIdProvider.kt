/*
 * Hides the source of the current device identifier behind one call.
 */
package com.sysatra.core.common

/**
 * 提供当前设备标识。
 */
interface DeviceIdProvider {
    fun deviceId(): String
}
