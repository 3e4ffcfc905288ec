/*
 * Builds OriginalSavedFingerprintStore objects from a Context provider and an AuthTokenStore
 * provider. The get() method reads both providers and passes the values through newInstance to the
 * store constructor, and create is the only public way to make the factory.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalSavedFingerprintStore_Factory implements Factory<OriginalSavedFingerprintStore> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private OriginalSavedFingerprintStore_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public OriginalSavedFingerprintStore get() {
    // The Context is read before the token store, matching the constructor. A new fingerprint
    // store is built on every call.
    return newInstance(contextProvider.get(), authTokenStoreProvider.get());
  }

  public static OriginalSavedFingerprintStore_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    return new OriginalSavedFingerprintStore_Factory(contextProvider, authTokenStoreProvider);
  }

  /**
   * Builds the store directly from a Context and a token store that the caller already holds.
   */
  public static OriginalSavedFingerprintStore newInstance(Context context,
      AuthTokenStore authTokenStore) {
    return new OriginalSavedFingerprintStore(context, authTokenStore);
  }
}
