/*
 * Supplies PhotoVisionPerRefCacheStore objects to Dagger, building each one from the Context that
 * its single provider returns.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoVisionPerRefCacheStore_Factory implements Factory<PhotoVisionPerRefCacheStore> {
  private final Provider<Context> contextProvider;

  private PhotoVisionPerRefCacheStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhotoVisionPerRefCacheStore get() {
    // The Context is requested on each call rather than captured in create, and a distinct store
    // comes back every time.
    return newInstance(contextProvider.get());
  }

  public static PhotoVisionPerRefCacheStore_Factory create(
      Provider<Context> contextProvider) {
    return new PhotoVisionPerRefCacheStore_Factory(contextProvider);
  }

  /**
   * Static entry point that skips the provider when a Context is already available.
   */
  public static PhotoVisionPerRefCacheStore newInstance(Context context) {
    return new PhotoVisionPerRefCacheStore(context);
  }
}
