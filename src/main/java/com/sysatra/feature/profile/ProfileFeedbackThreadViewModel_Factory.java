/*
 * Builds ProfileFeedbackThreadViewModel instances for dependency injection. The factory keeps one
 * provider for each constructor argument. Each get call asks every provider for a value and passes
 * the three results to newInstance, which calls the constructor directly. create only wraps the
 * providers. The saved-state handle, repository and token store are therefore fetched at get time,
 * never at construction.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.SavedStateHandle;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileFeedbackThreadViewModel_Factory implements Factory<ProfileFeedbackThreadViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private ProfileFeedbackThreadViewModel_Factory(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public ProfileFeedbackThreadViewModel get() {
    // Arguments are resolved in constructor order on every call. Whether two view models share a
    // repository or token store depends on how each provider is scoped.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), tokenStoreProvider.get());
  }

  public static ProfileFeedbackThreadViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new ProfileFeedbackThreadViewModel_Factory(savedStateHandleProvider, repositoryProvider, tokenStoreProvider);
  }

  public static ProfileFeedbackThreadViewModel newInstance(SavedStateHandle savedStateHandle,
      SysaTraRepository repository, AuthTokenStore tokenStore) {
    return new ProfileFeedbackThreadViewModel(savedStateHandle, repository, tokenStore);
  }
}
