/*
 * Builds AddressBookViewModel from a repository provider. create() stores the provider. Each get()
 * resolves it and hands the repository to newInstance(), which calls the constructor, so every
 * call to get() yields a separate view model.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AddressBookViewModel_Factory implements Factory<AddressBookViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private AddressBookViewModel_Factory(Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public AddressBookViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static AddressBookViewModel_Factory create(Provider<SysaTraRepository> repositoryProvider) {
    return new AddressBookViewModel_Factory(repositoryProvider);
  }

  public static AddressBookViewModel newInstance(SysaTraRepository repository) {
    return new AddressBookViewModel(repository);
  }
}
