/*
 * Adapts DeviceIdentity to the core DeviceIdProvider interface. Each deviceId() call forwards to
 * it and gets the same persisted id.
 */
package com.sysatra.app.di

import com.sysatra.app.device.DeviceIdentity
import com.sysatra.core.common.DeviceIdProvider
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DeviceIdProviderImpl @Inject constructor(
    private val deviceIdentity: DeviceIdentity,
) : DeviceIdProvider {
    override fun deviceId(): String = deviceIdentity.getDeviceId()
}
