/*
 * Supplies SharedAlbumSnapshotStore objects through Dagger's Factory interface. create captures a
 * Context provider, and each get passes the provider's current Context to newInstance, which runs
 * the store constructor.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedAlbumSnapshotStore_Factory implements Factory<SharedAlbumSnapshotStore> {
  private final Provider<Context> contextProvider;

  private SharedAlbumSnapshotStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedAlbumSnapshotStore get() {
    // Every call builds a new store, because this class keeps no instance between calls.
    return newInstance(contextProvider.get());
  }

  public static SharedAlbumSnapshotStore_Factory create(Provider<Context> contextProvider) {
    return new SharedAlbumSnapshotStore_Factory(contextProvider);
  }

  public static SharedAlbumSnapshotStore newInstance(Context context) {
    return new SharedAlbumSnapshotStore(context);
  }
}
