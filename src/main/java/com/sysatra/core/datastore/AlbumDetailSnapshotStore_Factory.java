/*
 * Dagger factory that builds AlbumDetailSnapshotStore from a Context; AlbumLocalIdRemapper_Factory
 * also needs this store.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AlbumDetailSnapshotStore_Factory implements Factory<AlbumDetailSnapshotStore> {
  private final Provider<Context> contextProvider;

  private AlbumDetailSnapshotStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumDetailSnapshotStore get() {
    return newInstance(contextProvider.get());
  }

  public static AlbumDetailSnapshotStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumDetailSnapshotStore_Factory(contextProvider);
  }

  // newInstance builds straight from a Context without a provider, and get delegates to it, so
  // both paths build the store the same way.
  public static AlbumDetailSnapshotStore newInstance(Context context) {
    return new AlbumDetailSnapshotStore(context);
  }
}
