/*
 * Dagger factory that builds PlaceAddressGeocoder from an Android Context. create() stores the
 * provider, and each get() call builds a new geocoder through newInstance.
 */
package com.sysatra.feature.timeline.place;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlaceAddressGeocoder_Factory implements Factory<PlaceAddressGeocoder> {
  private final Provider<Context> contextProvider;

  private PlaceAddressGeocoder_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaceAddressGeocoder get() {
    // The Context provider is read on each call, so whichever Context the binding returns at that
    // moment is the one passed in.
    return newInstance(contextProvider.get());
  }

  public static PlaceAddressGeocoder_Factory create(Provider<Context> contextProvider) {
    return new PlaceAddressGeocoder_Factory(contextProvider);
  }

  public static PlaceAddressGeocoder newInstance(Context context) {
    return new PlaceAddressGeocoder(context);
  }
}
