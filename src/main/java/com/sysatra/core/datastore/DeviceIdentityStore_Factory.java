/*
 * Turns a Context provider into DeviceIdentityStore objects: get fetches a Context and hands it to
 * newInstance, which invokes the store's constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceIdentityStore_Factory implements Factory<DeviceIdentityStore> {
  private final Provider<Context> contextProvider;

  private DeviceIdentityStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceIdentityStore get() {
    // The provider is queried again on each call, and a new store is returned every time.
    return newInstance(contextProvider.get());
  }

  public static DeviceIdentityStore_Factory create(Provider<Context> contextProvider) {
    return new DeviceIdentityStore_Factory(contextProvider);
  }

  public static DeviceIdentityStore newInstance(Context context) {
    return new DeviceIdentityStore(context);
  }
}
