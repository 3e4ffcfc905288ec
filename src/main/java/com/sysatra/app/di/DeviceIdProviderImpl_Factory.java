/*
 * Supplies DeviceIdProviderImpl objects for Dagger. Each one is built around a DeviceIdentity
 * taken from the injected provider when get() runs, not when the factory is created.
 */
package com.sysatra.app.di;

import com.sysatra.app.device.DeviceIdentity;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceIdProviderImpl_Factory implements Factory<DeviceIdProviderImpl> {
  private final Provider<DeviceIdentity> deviceIdentityProvider;

  private DeviceIdProviderImpl_Factory(Provider<DeviceIdentity> deviceIdentityProvider) {
    this.deviceIdentityProvider = deviceIdentityProvider;
  }

  @Override
  public DeviceIdProviderImpl get() {
    // Each call yields a new DeviceIdProviderImpl. Whether the DeviceIdentity inside it is shared
    // depends on how its provider is bound.
    return newInstance(deviceIdentityProvider.get());
  }

  public static DeviceIdProviderImpl_Factory create(Provider<DeviceIdentity> deviceIdentityProvider) {
    return new DeviceIdProviderImpl_Factory(deviceIdentityProvider);
  }

  public static DeviceIdProviderImpl newInstance(DeviceIdentity deviceIdentity) {
    return new DeviceIdProviderImpl(deviceIdentity);
  }
}
