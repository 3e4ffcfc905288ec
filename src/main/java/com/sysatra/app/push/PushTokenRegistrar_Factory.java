/*
 * Builds PushTokenRegistrar objects for Dagger from the Android Context, a DeviceIdentity and a
 * SysaTraRepository, each held behind its own provider. get asks every provider once per call. It
 * then hands the results to newInstance, which calls the constructor with the arguments in that
 * same order.
 */
package com.sysatra.app.push;

import android.content.Context;

import com.sysatra.app.device.DeviceIdentity;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushTokenRegistrar_Factory implements Factory<PushTokenRegistrar> {
  private final Provider<Context> contextProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private PushTokenRegistrar_Factory(Provider<Context> contextProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PushTokenRegistrar get() {
    // The arguments follow the constructor's positional order: context, identity, repository. A
    // change to that constructor's parameters has to be matched here and in newInstance.
    return newInstance(contextProvider.get(), deviceIdentityProvider.get(), repositoryProvider.get());
  }

  public static PushTokenRegistrar_Factory create(Provider<Context> contextProvider,
      Provider<DeviceIdentity> deviceIdentityProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new PushTokenRegistrar_Factory(contextProvider, deviceIdentityProvider, repositoryProvider);
  }

  public static PushTokenRegistrar newInstance(Context context, DeviceIdentity deviceIdentity,
      SysaTraRepository repository) {
    return new PushTokenRegistrar(context, deviceIdentity, repository);
  }
}
