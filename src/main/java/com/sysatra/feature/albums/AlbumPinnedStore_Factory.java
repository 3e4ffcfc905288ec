/*
 * Produces AlbumPinnedStore instances for Dagger; each get asks the Context provider for a Context
 * and builds a new store around it.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumPinnedStore_Factory implements Factory<AlbumPinnedStore> {
  private final Provider<Context> contextProvider;

  private AlbumPinnedStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumPinnedStore get() {
    return newInstance(contextProvider.get());
  }

  public static AlbumPinnedStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumPinnedStore_Factory(contextProvider);
  }

  /**
   * Lets callers that already have a Context build the store without a provider.
   */
  public static AlbumPinnedStore newInstance(Context context) {
    return new AlbumPinnedStore(context);
  }
}
