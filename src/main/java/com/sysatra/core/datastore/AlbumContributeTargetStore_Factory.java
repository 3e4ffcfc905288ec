/*
 * Dagger factory that builds AlbumContributeTargetStore from a Context provider.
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
public final class AlbumContributeTargetStore_Factory implements Factory<AlbumContributeTargetStore> {
  private final Provider<Context> contextProvider;

  private AlbumContributeTargetStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumContributeTargetStore get() {
    return newInstance(contextProvider.get());
  }

  public static AlbumContributeTargetStore_Factory create(Provider<Context> contextProvider) {
    // The constructor is private, so create is the only way to get a factory, and it only keeps
    // the provider; no Context is read until get.
    return new AlbumContributeTargetStore_Factory(contextProvider);
  }

  public static AlbumContributeTargetStore newInstance(Context context) {
    return new AlbumContributeTargetStore(context);
  }
}
