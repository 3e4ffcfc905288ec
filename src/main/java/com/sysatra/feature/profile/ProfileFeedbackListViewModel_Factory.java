/*
 * Creates a ProfileFeedbackListViewModel for Dagger from a repository provider and an auth token
 * store provider. create stores both providers. get resolves them in that order on each call and
 * passes them to newInstance, which calls the constructor. Because no view model is cached, every
 * get returns a separate instance.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileFeedbackListViewModel_Factory implements Factory<ProfileFeedbackListViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private ProfileFeedbackListViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  /**
   * Both providers are read on every call, so whether the repository and token store are shared
   * depends on how the providers are scoped.
   */
  @Override
  public ProfileFeedbackListViewModel get() {
    return newInstance(repositoryProvider.get(), tokenStoreProvider.get());
  }

  public static ProfileFeedbackListViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new ProfileFeedbackListViewModel_Factory(repositoryProvider, tokenStoreProvider);
  }

  public static ProfileFeedbackListViewModel newInstance(SysaTraRepository repository,
      AuthTokenStore tokenStore) {
    return new ProfileFeedbackListViewModel(repository, tokenStore);
  }
}
