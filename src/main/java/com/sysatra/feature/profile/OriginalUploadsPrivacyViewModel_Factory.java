/*
 * Builds OriginalUploadsPrivacyViewModel instances for Dagger from one repository provider. create
 * keeps the provider. get resolves the repository and forwards it to newInstance each time, so no
 * view model is reused between calls.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OriginalUploadsPrivacyViewModel_Factory implements Factory<OriginalUploadsPrivacyViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private OriginalUploadsPrivacyViewModel_Factory(
      Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * The repository is read from the provider on every call, never held by the factory itself.
   */
  @Override
  public OriginalUploadsPrivacyViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static OriginalUploadsPrivacyViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new OriginalUploadsPrivacyViewModel_Factory(repositoryProvider);
  }

  public static OriginalUploadsPrivacyViewModel newInstance(SysaTraRepository repository) {
    return new OriginalUploadsPrivacyViewModel(repository);
  }
}
