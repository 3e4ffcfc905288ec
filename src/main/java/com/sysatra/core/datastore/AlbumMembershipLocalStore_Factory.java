/*
 * Dagger factory that builds AlbumMembershipLocalStore from a Context provider;
 * AlbumLocalIdRemapper_Factory takes this store as its first dependency.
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
public final class AlbumMembershipLocalStore_Factory implements Factory<AlbumMembershipLocalStore> {
  private final Provider<Context> contextProvider;

  private AlbumMembershipLocalStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumMembershipLocalStore get() {
    // A fresh store per call; any sharing of one instance comes from outside this factory.
    return newInstance(contextProvider.get());
  }

  public static AlbumMembershipLocalStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumMembershipLocalStore_Factory(contextProvider);
  }

  public static AlbumMembershipLocalStore newInstance(Context context) {
    return new AlbumMembershipLocalStore(context);
  }
}
