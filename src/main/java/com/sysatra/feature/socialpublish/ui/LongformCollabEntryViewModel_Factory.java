/*
 * Builds LongformCollabEntryViewModel for Dagger from four providers. create() stores them, and
 * get() resolves each one and passes the results to newInstance(), which runs the constructor, so
 * every get() yields a new ViewModel.
 */
package com.sysatra.feature.socialpublish.ui;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.socialpublish.service.ArticleDraftClient;
import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LongformCollabEntryViewModel_Factory implements Factory<LongformCollabEntryViewModel> {
  private final Provider<ArticleDraftClient> clientProvider;

  private final Provider<LongformArticleOrchestrator> orchestratorProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  /**
   * Private, so the factory is made only through create(); the providers are stored unchecked, so
   * a null one fails at get().
   */
  private LongformCollabEntryViewModel_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<LongformArticleOrchestrator> orchestratorProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider) {
    this.clientProvider = clientProvider;
    this.orchestratorProvider = orchestratorProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public LongformCollabEntryViewModel get() {
    // Providers are asked left to right; an exception from one stops the call before the later
    // ones run and before any ViewModel exists.
    return newInstance(clientProvider.get(), orchestratorProvider.get(), tokenStoreProvider.get(), repositoryProvider.get());
  }

  public static LongformCollabEntryViewModel_Factory create(
      Provider<ArticleDraftClient> clientProvider,
      Provider<LongformArticleOrchestrator> orchestratorProvider,
      Provider<AuthTokenStore> tokenStoreProvider, Provider<SysaTraRepository> repositoryProvider) {
    return new LongformCollabEntryViewModel_Factory(clientProvider, orchestratorProvider, tokenStoreProvider, repositoryProvider);
  }

  /**
   * Lets callers build the ViewModel from ready objects without providers; the constructor takes
   * them by position, so this order must match its parameters.
   */
  public static LongformCollabEntryViewModel newInstance(ArticleDraftClient client,
      LongformArticleOrchestrator orchestrator, AuthTokenStore tokenStore,
      SysaTraRepository repository) {
    return new LongformCollabEntryViewModel(client, orchestrator, tokenStore, repository);
  }
}
