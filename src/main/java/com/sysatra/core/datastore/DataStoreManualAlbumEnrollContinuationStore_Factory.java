/*
 * Supplies DataStoreManualAlbumEnrollContinuationStore instances through Dagger's Factory
 * interface. create captures a Context provider, get reads a Context from it on every call, and
 * newInstance runs the store constructor with that Context.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DataStoreManualAlbumEnrollContinuationStore_Factory implements Factory<DataStoreManualAlbumEnrollContinuationStore> {
  private final Provider<Context> contextProvider;

  /**
   * Private, so callers can get a factory only through create.
   */
  private DataStoreManualAlbumEnrollContinuationStore_Factory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStoreManualAlbumEnrollContinuationStore get() {
    return newInstance(contextProvider.get());
  }

  public static DataStoreManualAlbumEnrollContinuationStore_Factory create(
      Provider<Context> contextProvider) {
    return new DataStoreManualAlbumEnrollContinuationStore_Factory(contextProvider);
  }

  /**
   * Static, so callers that already hold a Context can use it without going through a provider.
   */
  public static DataStoreManualAlbumEnrollContinuationStore newInstance(Context context) {
    return new DataStoreManualAlbumEnrollContinuationStore(context);
  }
}
