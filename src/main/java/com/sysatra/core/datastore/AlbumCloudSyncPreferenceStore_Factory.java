/*
 * Dagger factory that builds AlbumCloudSyncPreferenceStore from a Context provider; the store it
 * makes also feeds AlbumCloudSyncScope_Factory.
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
public final class AlbumCloudSyncPreferenceStore_Factory implements Factory<AlbumCloudSyncPreferenceStore> {
  private final Provider<Context> contextProvider;

  private AlbumCloudSyncPreferenceStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AlbumCloudSyncPreferenceStore get() {
    // The Context is resolved on each call and a new store is returned each time; this factory
    // keeps no instance.
    return newInstance(contextProvider.get());
  }

  public static AlbumCloudSyncPreferenceStore_Factory create(Provider<Context> contextProvider) {
    return new AlbumCloudSyncPreferenceStore_Factory(contextProvider);
  }

  public static AlbumCloudSyncPreferenceStore newInstance(Context context) {
    return new AlbumCloudSyncPreferenceStore(context);
  }
}
