/*
 * Supplies SharedContributionMessageSync with a Context and the in-app message store. Both
 * providers are read only in get(), the Context first. Their values go to newInstance, which calls
 * the constructor, so each get() returns a new sync object.
 */
package com.sysatra.feature.shared;

import android.content.Context;

import com.sysatra.core.datastore.InAppMessageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SharedContributionMessageSync_Factory implements Factory<SharedContributionMessageSync> {
  private final Provider<Context> contextProvider;

  private final Provider<InAppMessageStore> messageStoreProvider;

  private SharedContributionMessageSync_Factory(Provider<Context> contextProvider,
      Provider<InAppMessageStore> messageStoreProvider) {
    this.contextProvider = contextProvider;
    this.messageStoreProvider = messageStoreProvider;
  }

  @Override
  public SharedContributionMessageSync get() {
    return newInstance(contextProvider.get(), messageStoreProvider.get());
  }

  public static SharedContributionMessageSync_Factory create(Provider<Context> contextProvider,
      Provider<InAppMessageStore> messageStoreProvider) {
    return new SharedContributionMessageSync_Factory(contextProvider, messageStoreProvider);
  }

  /**
   * Code that already has both values can call this directly. The argument order mirrors both the
   * constructor and get().
   */
  public static SharedContributionMessageSync newInstance(Context context,
      InAppMessageStore messageStore) {
    return new SharedContributionMessageSync(context, messageStore);
  }
}
