/*
 * Builds RebindPhoneViewModel from one repository provider. create() wraps the provider; each
 * get() resolves the repository and passes it through newInstance(), which calls the view model
 * constructor. Callers that already hold a repository can call newInstance() directly.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RebindPhoneViewModel_Factory implements Factory<RebindPhoneViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private RebindPhoneViewModel_Factory(Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public RebindPhoneViewModel get() {
    // Each call resolves the repository again and returns a new view model.
    return newInstance(repositoryProvider.get());
  }

  public static RebindPhoneViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new RebindPhoneViewModel_Factory(repositoryProvider);
  }

  public static RebindPhoneViewModel newInstance(SysaTraRepository repository) {
    return new RebindPhoneViewModel(repository);
  }
}
