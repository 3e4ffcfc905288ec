/*
 * Builds GroupsHubViewModel instances for Dagger from a repository provider and an entitlement
 * cache provider. create captures both providers. Every get resolves them and calls newInstance,
 * the one place the constructor is invoked.
 */
package com.sysatra.feature.profile;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.BillingEntitlementCache;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GroupsHubViewModel_Factory implements Factory<GroupsHubViewModel> {
  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private GroupsHubViewModel_Factory(Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider) {
    this.repositoryProvider = repositoryProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
  }

  @Override
  public GroupsHubViewModel get() {
    // Both providers are queried on each call, and a fresh view model is constructed each time.
    return newInstance(repositoryProvider.get(), entitlementCacheProvider.get());
  }

  public static GroupsHubViewModel_Factory create(
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider) {
    return new GroupsHubViewModel_Factory(repositoryProvider, entitlementCacheProvider);
  }

  /**
   * Parameter order follows the constructor: repository first, then entitlement cache.
   */
  public static GroupsHubViewModel newInstance(SysaTraRepository repository,
      BillingEntitlementCache entitlementCache) {
    return new GroupsHubViewModel(repository, entitlementCache);
  }
}
