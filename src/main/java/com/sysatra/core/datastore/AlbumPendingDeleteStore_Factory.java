/*
 * Dagger factory that builds AlbumPendingDeleteStore from a Context provider.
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
public final class AlbumPendingDeleteStore_Factory implements Factory<AlbumPendingDeleteStore> {
  private final Provider<Context> contextProvider;

  private AlbumPendingDeleteStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumPendingDeleteStore get() {
    // get resolves the Context and delegates to newInstance; nothing is cached between calls.
    return newInstance(contextProvider.get());
  }

  public static AlbumPendingDeleteStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumPendingDeleteStore_Factory(contextProvider);
  }

  public static AlbumPendingDeleteStore newInstance(Context context) {
    return new AlbumPendingDeleteStore(context);
  }
}
