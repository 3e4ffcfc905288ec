/*
 * Builds AccountDeletionViewModel from two providers, one for the repository and one for the
 * widget feed coordinator. create() stores both providers. Each get() resolves them and passes the
 * results to newInstance(), which calls the constructor.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.albums.WidgetFeedCoordinator;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccountDeletionViewModel_Factory implements Factory<AccountDeletionViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WidgetFeedCoordinator> widgetFeedCoordinatorProvider;

  private AccountDeletionViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<WidgetFeedCoordinator> widgetFeedCoordinatorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.widgetFeedCoordinatorProvider = widgetFeedCoordinatorProvider;
  }

  @Override
  public AccountDeletionViewModel get() {
    // Java evaluates arguments left to right, so the repository is resolved before the
    // coordinator. Every call builds a new view model.
    return newInstance(repositoryProvider.get(), widgetFeedCoordinatorProvider.get());
  }

  public static AccountDeletionViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WidgetFeedCoordinator> widgetFeedCoordinatorProvider) {
    return new AccountDeletionViewModel_Factory(repositoryProvider, widgetFeedCoordinatorProvider);
  }

  public static AccountDeletionViewModel newInstance(SysaTraRepository repository,
      WidgetFeedCoordinator widgetFeedCoordinator) {
    return new AccountDeletionViewModel(repository, widgetFeedCoordinator);
  }
}
