/*
 * Produces a NotificationsCenterViewModel for Dagger from a single in-app message store provider.
 * create stores the provider. get resolves it and passes the store to newInstance on every call,
 * so each call creates a new view model.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.InAppMessageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationsCenterViewModel_Factory implements Factory<NotificationsCenterViewModel> {
  private final Provider<InAppMessageStore> messageStoreProvider;

  private NotificationsCenterViewModel_Factory(Provider<InAppMessageStore> messageStoreProvider) {
    this.messageStoreProvider = messageStoreProvider;
  }

  /**
   * The store is fetched again on each call, so sharing it across view models depends on the
   * provider.
   */
  @Override
  public NotificationsCenterViewModel get() {
    return newInstance(messageStoreProvider.get());
  }

  public static NotificationsCenterViewModel_Factory create(
      Provider<InAppMessageStore> messageStoreProvider) {
    return new NotificationsCenterViewModel_Factory(messageStoreProvider);
  }

  public static NotificationsCenterViewModel newInstance(InAppMessageStore messageStore) {
    return new NotificationsCenterViewModel(messageStore);
  }
}
