/*
 * Builds an AlbumDetailGridDiskCache from a Context obtained from a provider, one new cache object
 * per get() call.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumDetailGridDiskCache_Factory implements Factory<AlbumDetailGridDiskCache> {
  private final Provider<Context> contextProvider;

  private AlbumDetailGridDiskCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumDetailGridDiskCache get() {
    // No cache object is kept here, so two get() calls produce two separate instances that share
    // only what the Context provider returns.
    return newInstance(contextProvider.get());
  }

  public static AlbumDetailGridDiskCache_Factory create(Provider<Context> contextProvider) {
    return new AlbumDetailGridDiskCache_Factory(contextProvider);
  }

  public static AlbumDetailGridDiskCache newInstance(Context context) {
    return new AlbumDetailGridDiskCache(context);
  }
}
