/*
 * Builds FamilyHomeViewModel instances for Dagger from four providers: repository, token store,
 * consent store and inbox pending count store. create captures the providers once. Each get call
 * resolves all four and forwards them to newInstance, which is the single constructor call site
 * shared by injected and direct construction.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.shared.FamilyOriginalConsentStore;
import com.sysatra.feature.shared.InboxPendingCountStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FamilyHomeViewModel_Factory implements Factory<FamilyHomeViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<FamilyOriginalConsentStore> consentStoreProvider;

  private final Provider<InboxPendingCountStore> inboxPendingCountStoreProvider;

  /**
   * Private, so instances come only through create, which keeps construction uniform.
   */
  private FamilyHomeViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<FamilyOriginalConsentStore> consentStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.consentStoreProvider = consentStoreProvider;
    this.inboxPendingCountStoreProvider = inboxPendingCountStoreProvider;
  }

  @Override
  public FamilyHomeViewModel get() {
    // Each provider's get runs on every call in constructor order, so a new view model is built
    // each time. Reordering these arguments would mismatch the constructor's parameter types,
    // which the compiler would reject.
    return newInstance(repositoryProvider.get(), tokenStoreProvider.get(), consentStoreProvider.get(), inboxPendingCountStoreProvider.get());
  }

  public static FamilyHomeViewModel_Factory create(Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<FamilyOriginalConsentStore> consentStoreProvider,
      Provider<InboxPendingCountStore> inboxPendingCountStoreProvider) {
    return new FamilyHomeViewModel_Factory(repositoryProvider, tokenStoreProvider, consentStoreProvider, inboxPendingCountStoreProvider);
  }

  /**
   * Direct construction path, usable without providers, for example when the four dependencies are
   * already in hand.
   */
  public static FamilyHomeViewModel newInstance(SysaTraRepository repository,
      AuthTokenStore tokenStore, FamilyOriginalConsentStore consentStore,
      InboxPendingCountStore inboxPendingCountStore) {
    return new FamilyHomeViewModel(repository, tokenStore, consentStore, inboxPendingCountStore);
  }
}
