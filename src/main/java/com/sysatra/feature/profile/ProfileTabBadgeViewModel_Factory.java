/*
 * Creates ProfileTabBadgeViewModel for dependency injection. The factory stores a provider for the
 * inbox pending-count store and resolves it only inside get, then hands the value to newInstance,
 * which calls the constructor.
 */
package com.sysatra.feature.profile;

import com.sysatra.feature.shared.InboxPendingCountStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileTabBadgeViewModel_Factory implements Factory<ProfileTabBadgeViewModel> {
  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private ProfileTabBadgeViewModel_Factory(
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider) {
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
  }

  @Override
  public ProfileTabBadgeViewModel get() {
    // A new view model is built on each call. The store it receives is shared with the inbox view
    // model only if that binding is scoped.
    return newInstance(inboxPendingCountStoreProvider.get());
  }

  public static ProfileTabBadgeViewModel_Factory create(
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider) {
    return new ProfileTabBadgeViewModel_Factory(inboxPendingCountStoreProvider);
  }

  public static ProfileTabBadgeViewModel newInstance(InboxPendingCountStore inboxPendingCountStore) {
    return new ProfileTabBadgeViewModel(inboxPendingCountStore);
  }
}
