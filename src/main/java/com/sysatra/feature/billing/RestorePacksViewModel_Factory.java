/*
 * Lets Dagger build RestorePacksViewModel from four providers, which are stored at create() time.
 * Each get() pulls a value from every provider and hands the values to newInstance, which calls
 * the constructor in the same order. Nothing is cached, so each get() creates a new view model.
 * Because SavedStateHandle is one of the inputs, whoever supplies that provider decides which
 * saved state each view model receives.
 */
package com.sysatra.feature.billing;

import androidx.lifecycle.SavedStateHandle;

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
public final class RestorePacksViewModel_Factory implements Factory<RestorePacksViewModel> {
  // Supplies the SavedStateHandle passed as the first constructor argument.
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<BillingEntitlementCache> entitlementCacheProvider;

  private final Provider<BillingPayCoordinator> payCoordinatorProvider;

  private RestorePacksViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<BillingPayCoordinator> payCoordinatorProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.entitlementCacheProvider = entitlementCacheProvider;
    this.payCoordinatorProvider = payCoordinatorProvider;
  }

  // The order of the provider calls (saved state, repository, entitlement cache, pay coordinator)
  // follows the constructor's parameter order; swapping two of them would pass the wrong value to
  // the constructor.
  @Override
  public RestorePacksViewModel get() {
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), entitlementCacheProvider.get(), payCoordinatorProvider.get());
  }

  // The private constructor makes this the only way to obtain a factory; the providers are not
  // checked for null.
  public static RestorePacksViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<BillingEntitlementCache> entitlementCacheProvider,
      Provider<BillingPayCoordinator> payCoordinatorProvider) {
    return new RestorePacksViewModel_Factory(savedStateHandleProvider, repositoryProvider, entitlementCacheProvider, payCoordinatorProvider);
  }

  // Builds the view model straight from concrete dependencies, without going through providers.
  public static RestorePacksViewModel newInstance(SavedStateHandle savedStateHandle,
      SysaTraRepository repository, BillingEntitlementCache entitlementCache,
      BillingPayCoordinator payCoordinator) {
    return new RestorePacksViewModel(savedStateHandle, repository, entitlementCache, payCoordinator);
  }
}
