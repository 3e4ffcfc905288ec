/*
 * Builds CloudStorageManagementViewModel for Dagger from the backend repository and the billing
 * entitlement cache. create stores both providers, and each get resolves them and calls
 * newInstance, which produces a new view model on every call.
 */
package com.sysatra.feature.billing;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.BillingEntitlementCache;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CloudStorageManagementViewModel_Factory implements Factory<CloudStorageManagementViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private CloudStorageManagementViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider) {
    this.repositoryProvider = repositoryProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
  }

  @Override
  public CloudStorageManagementViewModel get() {
    // The repository comes first and the cache second, matching newInstance and the view model
    // constructor. The cache passed in is whatever the entitlement cache provider returns at this
    // call.
    return newInstance(repositoryProvider.get(), entitlementCacheProvider.get());
  }

  public static CloudStorageManagementViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider) {
    return new CloudStorageManagementViewModel_Factory(repositoryProvider, entitlementCacheProvider);
  }

  public static CloudStorageManagementViewModel newInstance(SysaTraRepository repository,
      BillingEntitlementCache entitlementCache) {
    return new CloudStorageManagementViewModel(repository, entitlementCache);
  }
}
