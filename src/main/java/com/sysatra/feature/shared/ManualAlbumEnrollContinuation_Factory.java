/*
 * Builds ManualAlbumEnrollContinuation from its continuation store and the auth token store.
 * create() records the two providers, and get() asks each for a value, the store first and then
 * the token store. It passes them to newInstance, which constructs a new object on every call.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.datastore.ManualAlbumEnrollContinuationStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ManualAlbumEnrollContinuation_Factory implements Factory<ManualAlbumEnrollContinuation> {
  private final Provider<ManualAlbumEnrollContinuationStore> storeProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private ManualAlbumEnrollContinuation_Factory(
      Provider<ManualAlbumEnrollContinuationStore> storeProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.storeProvider = storeProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ManualAlbumEnrollContinuation get() {
    return newInstance(storeProvider.get(), tokenStoreProvider.get());
  }

  public static ManualAlbumEnrollContinuation_Factory create(
      Provider<ManualAlbumEnrollContinuationStore> storeProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new ManualAlbumEnrollContinuation_Factory(storeProvider, tokenStoreProvider);
  }

  /**
   * Arguments follow the constructor's order, store then token store. The two differ in type, so a
   * swap fails to compile instead of silently mixing them.
   */
  public static ManualAlbumEnrollContinuation newInstance(
      ManualAlbumEnrollContinuationStore store, AuthTokenStore tokenStore) {
    return new ManualAlbumEnrollContinuation(store, tokenStore);
  }
}
