/*
 * Builds PlatformReverseGeocoder objects for Dagger, each wrapping the Android Context that the
 * provider returns. create only stores the provider, and no context is read until get runs.
 */
package com.sysatra.app.services;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlatformReverseGeocoder_Factory implements Factory<PlatformReverseGeocoder> {
  private final Provider<Context> contextProvider;

  private PlatformReverseGeocoder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlatformReverseGeocoder get() {
    return newInstance(contextProvider.get());
  }

  public static PlatformReverseGeocoder_Factory create(Provider<Context> contextProvider) {
    return new PlatformReverseGeocoder_Factory(contextProvider);
  }

  public static PlatformReverseGeocoder newInstance(Context context) {
    return new PlatformReverseGeocoder(context);
  }
}
