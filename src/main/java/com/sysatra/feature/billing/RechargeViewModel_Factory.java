/*
 * Lets Dagger build RechargeViewModel: get() asks each of the three stored providers for a value
 * and passes them, in constructor order, to newInstance, which calls the constructor. create() is
 * the only way to get a factory because the constructor is private. Nothing is cached, so every
 * get() call yields a new view model.
 */
package com.sysatra.feature.billing;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.BillingEntitlementCache;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RechargeViewModel_Factory implements Factory<RechargeViewModel> {
  // The providers are stored as given and are read only when get() runs, not when the factory is
  // created.
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<BillingPayCoordinator> payCoordinatorProvider;

  private RechargeViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<BillingPayCoordinator> payCoordinatorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.payCoordinatorProvider = payCoordinatorProvider;
  }

  // The providers are called in parameter order: repository, entitlement cache, then pay
  // coordinator.
  @Override
  public RechargeViewModel get() {
    return newInstance(repositoryProvider.get(), entitlementCacheProvider.get(), payCoordinatorProvider.get());
  }

  // No null checks are done here; a null provider fails later, on the first get().
  public static RechargeViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<BillingPayCoordinator> payCoordinatorProvider) {
    return new RechargeViewModel_Factory(repositoryProvider, entitlementCacheProvider, payCoordinatorProvider);
  }

  // Callers that already hold the three dependencies can build the view model directly this way,
  // with no providers involved.
  public static RechargeViewModel newInstance(SysaTraRepository repository,
      BillingEntitlementCache entitlementCache, BillingPayCoordinator payCoordinator) {
    return new RechargeViewModel(repository, entitlementCache, payCoordinator);
  }
}
