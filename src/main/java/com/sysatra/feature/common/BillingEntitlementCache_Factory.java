/*
 * Builds BillingEntitlementCache objects through Dagger's Factory interface: create stores a
 * repository Provider, and get asks it for a repository on each call and hands that to
 * newInstance, which runs the constructor.
 */
package com.sysatra.feature.common;

import com.sysatra.core.network.SysaTraRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BillingEntitlementCache_Factory implements Factory<BillingEntitlementCache> {
  /**
   * The provider is not queried when the factory is built, only inside get.
   */
  private final Provider<SysaTraRepository> repositoryProvider;

  private BillingEntitlementCache_Factory(Provider<SysaTraRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BillingEntitlementCache get() {
    // Nothing is cached here, so each call makes a new cache.
    return newInstance(repositoryProvider.get());
  }

  public static BillingEntitlementCache_Factory create(
      Provider<SysaTraRepository> repositoryProvider) {
    return new BillingEntitlementCache_Factory(repositoryProvider);
  }

  public static BillingEntitlementCache newInstance(SysaTraRepository repository) {
    return new BillingEntitlementCache(repository);
  }
}
