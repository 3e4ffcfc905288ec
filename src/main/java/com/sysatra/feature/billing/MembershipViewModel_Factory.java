/*
 * Builds MembershipViewModel for Dagger from three providers: the backend repository, the billing
 * entitlement cache and the billing pay coordinator. create stores the providers, and each get
 * resolves all three and calls newInstance, so every request yields a new view model.
 */
package com.sysatra.feature.billing;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.BillingEntitlementCache;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MembershipViewModel_Factory implements Factory<MembershipViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<BillingPayCoordinator> payCoordinatorProvider;

  private MembershipViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<BillingPayCoordinator> payCoordinatorProvider) {
    this.repositoryProvider = repositoryProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.payCoordinatorProvider = payCoordinatorProvider;
  }

  @Override
  public MembershipViewModel get() {
    // The coordinator comes from its provider at this moment. When that provider is
    // BillingPayCoordinator_Factory, each view model receives its own coordinator, built from
    // fresh lookups of the store, gateway and tracker.
    return newInstance(repositoryProvider.get(), entitlementCacheProvider.get(), payCoordinatorProvider.get());
  }

  public static MembershipViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<BillingPayCoordinator> payCoordinatorProvider) {
    return new MembershipViewModel_Factory(repositoryProvider, entitlementCacheProvider, payCoordinatorProvider);
  }

  /**
   * Builds the same view model without providers, with the arguments in constructor order.
   */
  public static MembershipViewModel newInstance(SysaTraRepository repository,
      BillingEntitlementCache entitlementCache, BillingPayCoordinator payCoordinator) {
    return new MembershipViewModel(repository, entitlementCache, payCoordinator);
  }
}
