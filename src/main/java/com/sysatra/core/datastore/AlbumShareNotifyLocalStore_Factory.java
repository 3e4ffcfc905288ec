/*
 * Dagger factory that builds AlbumShareNotifyLocalStore from a Context;
 * AlbumLocalIdRemapper_Factory takes this store as its last dependency.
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
public final class AlbumShareNotifyLocalStore_Factory implements Factory<AlbumShareNotifyLocalStore> {
  private final Provider<Context> contextProvider;

  private AlbumShareNotifyLocalStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumShareNotifyLocalStore get() {
    // Each call resolves the Context and builds a new store through newInstance.
    return newInstance(contextProvider.get());
  }

  public static AlbumShareNotifyLocalStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumShareNotifyLocalStore_Factory(contextProvider);
  }

  public static AlbumShareNotifyLocalStore newInstance(Context context) {
    return new AlbumShareNotifyLocalStore(context);
  }
}
