/*
 * Produces DraftWeatherPreferences objects from an Android Context: the factory keeps only the
 * Context provider, resolving it inside get() and passing it to newInstance, so each get()
 * constructs a new preferences object.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DraftWeatherPreferences_Factory implements Factory<DraftWeatherPreferences> {
  private final Provider<Context> contextProvider;

  private DraftWeatherPreferences_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DraftWeatherPreferences get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Sole public route to a factory instance.
   */
  public static DraftWeatherPreferences_Factory create(Provider<Context> contextProvider) {
    return new DraftWeatherPreferences_Factory(contextProvider);
  }

  public static DraftWeatherPreferences newInstance(Context context) {
    return new DraftWeatherPreferences(context);
  }
}
