/*
 * Builds BindPhoneCredentialViewModel from a repository provider. create() stores the provider.
 * Each get() resolves the repository and passes it to newInstance(), which calls the constructor,
 * so each get() returns a new view model.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BindPhoneCredentialViewModel_Factory implements Factory<BindPhoneCredentialViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private BindPhoneCredentialViewModel_Factory(Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BindPhoneCredentialViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static BindPhoneCredentialViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new BindPhoneCredentialViewModel_Factory(repositoryProvider);
  }

  /**
   * Lets a caller that already holds a repository build the view model without going through a
   * provider.
   */
  public static BindPhoneCredentialViewModel newInstance(SysaTraRepository repository) {
    return new BindPhoneCredentialViewModel(repository);
  }
}
