/*
 * Builds SystemAlbumChangeDetector for Dagger from an Android Context provider and an
 * AlbumLocalMetaStore provider. create stores both providers, get resolves them on every call and
 * passes them on, and newInstance calls the detector's constructor directly for callers holding
 * both values.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SystemAlbumChangeDetector_Factory implements Factory<SystemAlbumChangeDetector> {
  private final Provider<Context> contextProvider;

  private final Provider<AlbumLocalMetaStore> localMetaStoreProvider;

  private SystemAlbumChangeDetector_Factory(Provider<Context> contextProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider) {
    this.contextProvider = contextProvider;
    this.localMetaStoreProvider = localMetaStoreProvider;
  }

  @Override
  public SystemAlbumChangeDetector get() {
    // Both providers are resolved again on each call, so instance sharing depends on how Context
    // and the metadata store are bound.
    return newInstance(contextProvider.get(), localMetaStoreProvider.get());
  }

  public static SystemAlbumChangeDetector_Factory create(Provider<Context> contextProvider,
      Provider<AlbumLocalMetaStore> localMetaStoreProvider) {
    return new SystemAlbumChangeDetector_Factory(contextProvider, localMetaStoreProvider);
  }

  public static SystemAlbumChangeDetector newInstance(Context context,
      AlbumLocalMetaStore localMetaStore) {
    return new SystemAlbumChangeDetector(context, localMetaStore);
  }
}
