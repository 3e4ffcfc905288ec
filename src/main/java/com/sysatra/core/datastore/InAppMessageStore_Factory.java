/*
 * Produces InAppMessageStore objects for Dagger by pairing a Context provider, captured in create,
 * with the store's constructor, reached through newInstance.
 */
package com.sysatra.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InAppMessageStore_Factory implements Factory<InAppMessageStore> {
  private final Provider<Context> contextProvider;

  private InAppMessageStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InAppMessageStore get() {
    // Nothing is cached here, so two get calls yield two distinct stores.
    return newInstance(contextProvider.get());
  }

  public static InAppMessageStore_Factory create(Provider<Context> contextProvider) {
    return new InAppMessageStore_Factory(contextProvider);
  }

  public static InAppMessageStore newInstance(Context context) {
    return new InAppMessageStore(context);
  }
}
