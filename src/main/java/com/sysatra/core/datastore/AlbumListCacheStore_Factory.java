/*
 * Dagger factory that builds AlbumListCacheStore from a Context provider.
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
public final class AlbumListCacheStore_Factory implements Factory<AlbumListCacheStore> {
  private final Provider<Context> contextProvider;

  private AlbumListCacheStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumListCacheStore get() {
    // Each call resolves the Context and constructs a separate cache store; nothing is cached in
    // this factory.
    return newInstance(contextProvider.get());
  }

  public static AlbumListCacheStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumListCacheStore_Factory(contextProvider);
  }

  public static AlbumListCacheStore newInstance(Context context) {
    return new AlbumListCacheStore(context);
  }
}
