/*
 * Builds SystemAlbumImportPendingStore for Dagger from a single Context provider: create wraps the
 * provider, get resolves it on each call, and newInstance passes the Context straight to the
 * store's constructor.
 */
package com.sysatra.feature.albums;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SystemAlbumImportPendingStore_Factory implements Factory<SystemAlbumImportPendingStore> {
  private final Provider<Context> contextProvider;

  private SystemAlbumImportPendingStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SystemAlbumImportPendingStore get() {
    // A new store is constructed on every get unless the store's own binding is scoped elsewhere.
    return newInstance(contextProvider.get());
  }

  public static SystemAlbumImportPendingStore_Factory create(Provider<Context> contextProvider) {
    return new SystemAlbumImportPendingStore_Factory(contextProvider);
  }

  public static SystemAlbumImportPendingStore newInstance(Context context) {
    return new SystemAlbumImportPendingStore(context);
  }
}
