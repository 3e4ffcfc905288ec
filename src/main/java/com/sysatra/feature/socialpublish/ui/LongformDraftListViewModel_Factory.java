/*
 * Builds LongformDraftListViewModel for Dagger from three providers. create() stores them, and
 * each get() resolves all three and passes them through newInstance() to the constructor, yielding
 * a new ViewModel per call.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformDraftListViewModel_Factory implements Factory<LongformDraftListViewModel> {
  private final Provider<ArticleDraftClient> clientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * Private, so instances come only through create(); the providers are stored unchecked, so a
   * null one fails at the first get().
   */
  private LongformDraftListViewModel_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider) {
    this.clientProvider = clientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public LongformDraftListViewModel get() {
    // Providers are asked left to right; if one throws, the later ones are skipped and no
    // ViewModel is built.
    return newInstance(clientProvider.get(), tokenStoreProvider.get(), repositoryProvider.get());
  }

  public static LongformDraftListViewModel_Factory create(
      Provider<ArticleDraftClient> clientProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new LongformDraftListViewModel_Factory(clientProvider, tokenStoreProvider, repositoryProvider);
  }

  /**
   * Builds the ViewModel from ready objects without providers; arguments go by position and must
   * follow the constructor's parameter order.
   */
  public static LongformDraftListViewModel newInstance(ArticleDraftClient client,
      AuthTokenStore tokenStore, SysaTraRepository repository) {
    return new LongformDraftListViewModel(client, tokenStore, repository);
  }
}
