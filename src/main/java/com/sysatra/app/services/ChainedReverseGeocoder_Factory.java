/*
 * Builds ChainedReverseGeocoder objects from a PlatformReverseGeocoder and an AmapReverseGeocoder,
 * each taken from its own provider on every get call. newInstance passes them to the constructor
 * with the platform geocoder first and the amap geocoder second. The stored providers decide
 * whether those two geocoders are shared or built fresh each time.
 */
package com.sysatra.app.services;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChainedReverseGeocoder_Factory implements Factory<ChainedReverseGeocoder> {
  private final Provider<PlatformReverseGeocoder> platformProvider;

  private final Provider<AmapReverseGeocoder> amapProvider;

  private ChainedReverseGeocoder_Factory(Provider<PlatformReverseGeocoder> platformProvider,
      Provider<AmapReverseGeocoder> amapProvider) {
    this.platformProvider = platformProvider;
    this.amapProvider = amapProvider;
  }

  @Override
  public ChainedReverseGeocoder get() {
    return newInstance(platformProvider.get(), amapProvider.get());
  }

  public static ChainedReverseGeocoder_Factory create(
      Provider<PlatformReverseGeocoder> platformProvider, Provider<AmapReverseGeocoder> amapProvider) {
    return new ChainedReverseGeocoder_Factory(platformProvider, amapProvider);
  }

  public static ChainedReverseGeocoder newInstance(PlatformReverseGeocoder platform,
      AmapReverseGeocoder amap) {
    return new ChainedReverseGeocoder(platform, amap);
  }
}
