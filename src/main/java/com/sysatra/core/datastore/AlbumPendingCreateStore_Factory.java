/*
 * Dagger factory that builds AlbumPendingCreateStore from a Context provider; this store is also
 * the third input to AlbumLocalIdRemapper_Factory.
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
public final class AlbumPendingCreateStore_Factory implements Factory<AlbumPendingCreateStore> {
  private final Provider<Context> contextProvider;

  private AlbumPendingCreateStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumPendingCreateStore get() {
    // Resolves the Context on each call, so each call returns a separate store.
    return newInstance(contextProvider.get());
  }

  public static AlbumPendingCreateStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumPendingCreateStore_Factory(contextProvider);
  }

  public static AlbumPendingCreateStore newInstance(Context context) {
    return new AlbumPendingCreateStore(context);
  }
}
