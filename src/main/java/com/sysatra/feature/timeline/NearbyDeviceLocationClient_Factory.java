/*
 * Builds NearbyDeviceLocationClient from a Context provider. get() resolves the context at each
 * call and passes it to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.timeline;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NearbyDeviceLocationClient_Factory implements Factory<NearbyDeviceLocationClient> {
  private final Provider<Context> contextProvider;

  private NearbyDeviceLocationClient_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NearbyDeviceLocationClient get() {
    return newInstance(contextProvider.get());
  }

  public static NearbyDeviceLocationClient_Factory create(Provider<Context> contextProvider) {
    return new NearbyDeviceLocationClient_Factory(contextProvider);
  }

  /**
   * Can be called directly with a Context in hand, and the argument is not checked.
   */
  public static NearbyDeviceLocationClient newInstance(Context context) {
    return new NearbyDeviceLocationClient(context);
  }
}
