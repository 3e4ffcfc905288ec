/*
 * Builds TransferNetworkPolicyStore objects for Dagger from a Context provider. create() keeps the
 * provider, and each get() reads it and calls newInstance(), which invokes the constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TransferNetworkPolicyStore_Factory implements Factory<TransferNetworkPolicyStore> {
  private final Provider<Context> contextProvider;

  private TransferNetworkPolicyStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TransferNetworkPolicyStore get() {
    return newInstance(contextProvider.get());
  }

  public static TransferNetworkPolicyStore_Factory create(Provider<Context> contextProvider) {
    return new TransferNetworkPolicyStore_Factory(contextProvider);
  }

  /**
   * Static entry for callers that already hold a Context and need no provider.
   */
  public static TransferNetworkPolicyStore newInstance(Context context) {
    return new TransferNetworkPolicyStore(context);
  }
}
