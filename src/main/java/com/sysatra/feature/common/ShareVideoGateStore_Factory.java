/*
 * Builds ShareVideoGateStore objects for Dagger from a single Context provider. create() wraps the
 * provider, and each get() reads it and passes the Context to newInstance(), which calls the
 * constructor.
 */
package com.sysatra.feature.common;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareVideoGateStore_Factory implements Factory<ShareVideoGateStore> {
  private final Provider<Context> contextProvider;

  private ShareVideoGateStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ShareVideoGateStore get() {
    // A new store is built on every get() call.
    return newInstance(contextProvider.get());
  }

  public static ShareVideoGateStore_Factory create(Provider<Context> contextProvider) {
    return new ShareVideoGateStore_Factory(contextProvider);
  }

  public static ShareVideoGateStore newInstance(Context context) {
    return new ShareVideoGateStore(context);
  }
}
