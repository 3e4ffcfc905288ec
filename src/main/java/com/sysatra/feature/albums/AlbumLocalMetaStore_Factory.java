/*
 * Supplies AlbumLocalMetaStore objects for Dagger by handing an Android Context, taken from the
 * injected provider at each get call, to the store constructor.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AlbumLocalMetaStore_Factory implements Factory<AlbumLocalMetaStore> {
  private final Provider<Context> contextProvider;

  private AlbumLocalMetaStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumLocalMetaStore get() {
    // The factory keeps only the provider, never a Context, and asks it again per call.
    return newInstance(contextProvider.get());
  }

  public static AlbumLocalMetaStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumLocalMetaStore_Factory(contextProvider);
  }

  public static AlbumLocalMetaStore newInstance(Context context) {
    return new AlbumLocalMetaStore(context);
  }
}
