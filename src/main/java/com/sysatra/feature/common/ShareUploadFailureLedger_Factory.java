/*
 * Builds ShareUploadFailureLedger objects through Dagger's Factory interface from a Context
 * provider and an AuthTokenStore provider. create only stores the providers, and get resolves both
 * on each call and passes them to newInstance, which runs the ledger constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import com.sysatra.core.datastore.AuthTokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareUploadFailureLedger_Factory implements Factory<ShareUploadFailureLedger> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthTokenStore> authTokenStoreProvider;

  private ShareUploadFailureLedger_Factory(Provider<Context> contextProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    this.contextProvider = contextProvider;
    this.authTokenStoreProvider = authTokenStoreProvider;
  }

  @Override
  public ShareUploadFailureLedger get() {
    // The Context is resolved first, then the token store, and each call makes a new ledger.
    return newInstance(contextProvider.get(), authTokenStoreProvider.get());
  }

  public static ShareUploadFailureLedger_Factory create(Provider<Context> contextProvider,
      Provider<AuthTokenStore> authTokenStoreProvider) {
    return new ShareUploadFailureLedger_Factory(contextProvider, authTokenStoreProvider);
  }

  /**
   * This skips the providers, so the arguments must match the ledger constructor's parameter
   * order: context, then token store.
   */
  public static ShareUploadFailureLedger newInstance(Context context,
      AuthTokenStore authTokenStore) {
    return new ShareUploadFailureLedger(context, authTokenStore);
  }
}
