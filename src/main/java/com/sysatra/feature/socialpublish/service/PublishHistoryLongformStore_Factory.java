/*
 * Supplies PublishHistoryLongformStore objects to Dagger from an ArticleDraftClient, an
 * AuthTokenStore and a SysaTraRepository. create wraps the three providers, and each get call
 * reads them in that order and passes the values to newInstance, which calls the store's
 * constructor.
 */
package com.sysatra.feature.socialpublish.service;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Dagger factory that combines the article draft client with AuthTokenStore and SysaTraRepository
 * from the core packages.
 */
public final class PublishHistoryLongformStore_Factory implements Factory<PublishHistoryLongformStore> {
  private final Provider<ArticleDraftClient> clientProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private PublishHistoryLongformStore_Factory(Provider<ArticleDraftClient> clientProvider,
      Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    this.clientProvider = clientProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public PublishHistoryLongformStore get() {
    // The providers are read on each call, so a new store is built every time. It holds whatever
    // client, token store and repository the bindings supply at that moment.
    return newInstance(clientProvider.get(), tokenStoreProvider.get(), repositoryProvider.get());
  }

  public static PublishHistoryLongformStore_Factory create(
      Provider<ArticleDraftClient> clientProvider, Provider<AuthTokenStore> tokenStoreProvider,
      Provider<SysaTraRepository> repositoryProvider) {
    return new PublishHistoryLongformStore_Factory(clientProvider, tokenStoreProvider, repositoryProvider);
  }

  /**
   * Static route for code that holds the three dependencies directly.
   */
  public static PublishHistoryLongformStore newInstance(ArticleDraftClient client,
      AuthTokenStore tokenStore, SysaTraRepository repository) {
    return new PublishHistoryLongformStore(client, tokenStore, repository);
  }
}
