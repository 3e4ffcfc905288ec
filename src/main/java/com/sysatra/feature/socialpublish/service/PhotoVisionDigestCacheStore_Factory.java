/*
 * Supplies PhotoVisionDigestCacheStore objects to Dagger, constructing each one from the Context
 * that its single provider yields.
 */
package com.sysatra.feature.socialpublish.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhotoVisionDigestCacheStore_Factory implements Factory<PhotoVisionDigestCacheStore> {
  private final Provider<Context> contextProvider;

  private PhotoVisionDigestCacheStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PhotoVisionDigestCacheStore get() {
    // Every call builds a separate cache store object, and the factory keeps no reference to
    // earlier ones.
    return newInstance(contextProvider.get());
  }

  public static PhotoVisionDigestCacheStore_Factory create(
      Provider<Context> contextProvider) {
    return new PhotoVisionDigestCacheStore_Factory(contextProvider);
  }

  /**
   * Static, so a caller with a Context can build the store without wrapping it in a provider.
   */
  public static PhotoVisionDigestCacheStore newInstance(Context context) {
    return new PhotoVisionDigestCacheStore(context);
  }
}
