/*
 * Creates a LoginMethodsViewModel for Dagger from a repository provider and a WeChat login
 * coordinator provider. create stores both providers. get resolves them on each call and passes
 * them to newInstance, which runs the constructor. No instance is kept, so every get yields a
 * fresh view model.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.auth.WeChatLoginCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LoginMethodsViewModel_Factory implements Factory<LoginMethodsViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WeChatLoginCoordinator> weChatCoordinatorProvider;

  private LoginMethodsViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WeChatLoginCoordinator> weChatCoordinatorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.weChatCoordinatorProvider = weChatCoordinatorProvider;
  }

  /**
   * The repository is resolved before the coordinator, matching the constructor's parameter order.
   */
  @Override
  public LoginMethodsViewModel get() {
    return newInstance(repositoryProvider.get(), weChatCoordinatorProvider.get());
  }

  public static LoginMethodsViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WeChatLoginCoordinator> weChatCoordinatorProvider) {
    return new LoginMethodsViewModel_Factory(repositoryProvider, weChatCoordinatorProvider);
  }

  public static LoginMethodsViewModel newInstance(SysaTraRepository repository,
      WeChatLoginCoordinator weChatCoordinator) {
    return new LoginMethodsViewModel(repository, weChatCoordinator);
  }
}
