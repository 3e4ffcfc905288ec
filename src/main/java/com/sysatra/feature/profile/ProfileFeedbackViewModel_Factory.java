/*
 * Creates ProfileFeedbackViewModel for dependency injection from a repository provider and a
 * token-store provider. The constructor and create only store the providers. get resolves both
 * providers and passes the values to newInstance, which invokes the constructor with them.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileFeedbackViewModel_Factory implements Factory<ProfileFeedbackViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private ProfileFeedbackViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ProfileFeedbackViewModel get() {
    // Both dependencies are fetched on each call, repository first. A failing provider stops
    // creation before the view model exists.
    return newInstance(repositoryProvider.get(), tokenStoreProvider.get());
  }

  public static ProfileFeedbackViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new ProfileFeedbackViewModel_Factory(repositoryProvider, tokenStoreProvider);
  }

  public static ProfileFeedbackViewModel newInstance(SysaTraRepository repository,
      AuthTokenStore tokenStore) {
    return new ProfileFeedbackViewModel(repository, tokenStore);
  }
}
