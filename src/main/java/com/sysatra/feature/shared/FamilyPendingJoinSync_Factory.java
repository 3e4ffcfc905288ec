/*
 * Builds FamilyPendingJoinSync from a SysaTraRepository, the auth token store and the inbox
 * pending-count store. create() captures the three providers. get() resolves them eagerly in that
 * order and forwards them to newInstance(), which calls the constructor. Nothing is cached, so
 * every call constructs a new sync object.
 */
package com.sysatra.feature.shared;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilyPendingJoinSync_Factory implements Factory<FamilyPendingJoinSync> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  /**
   * Resolved last in get(), after the repository and the token store have been obtained.
   */
  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  private FamilyPendingJoinSync_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
  }

  @Override
  public FamilyPendingJoinSync get() {
    return newInstance(repositoryProvider.get(), tokenStoreProvider.get(), inboxPendingCountStoreProvider.get());
  }

  public static FamilyPendingJoinSync_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider) {
    return new FamilyPendingJoinSync_Factory(repositoryProvider, tokenStoreProvider, inboxPendingCountStoreProvider);
  }

  /**
   * The parameter order matches the constructor: repository, token store, then inbox pending-count
   * store.
   */
  public static FamilyPendingJoinSync newInstance(SysaTraRepository repository,
      AuthTokenStore tokenStore, InboxPendingCountStore inboxPendingCountStore) {
    return new FamilyPendingJoinSync(repository, tokenStore, inboxPendingCountStore);
  }
}
