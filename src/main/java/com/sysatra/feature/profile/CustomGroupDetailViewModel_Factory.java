/*
 * Builds CustomGroupDetailViewModel instances for Dagger. create stores three providers, and each
 * get call takes one value from each provider and passes them to newInstance. newInstance is the
 * only place that calls the constructor, so the provider path and direct callers build the view
 * model the same way.
 */
package com.sysatra.feature.profile;

import androidx.lifecycle.SavedStateHandle;

import com.sysatra.core.datastore.AuthTokenStore;
import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CustomGroupDetailViewModel_Factory implements Factory<CustomGroupDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<AuthTokenStore> tokenStoreProvider;

  private CustomGroupDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  @Override
  public CustomGroupDetailViewModel get() {
    // Providers are read on every call rather than cached here, so two get calls construct two
    // separate view models.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), tokenStoreProvider.get());
  }

  public static CustomGroupDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<AuthTokenStore> tokenStoreProvider) {
    return new CustomGroupDetailViewModel_Factory(savedStateHandleProvider, repositoryProvider, tokenStoreProvider);
  }

  /**
   * Argument order matches the constructor: saved state, repository, token store.
   */
  public static CustomGroupDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      SysaTraRepository repository, AuthTokenStore tokenStore) {
    return new CustomGroupDetailViewModel(savedStateHandle, repository, tokenStore);
  }
}
