/*
 * Builds WishlistFromFootprintViewModel from six providers: a loader, the city index store, the
 * repository, wishlist mutations, a draft credit ledger and place coverage data. create() stores
 * the providers, get() resolves all six, and newInstance() passes them to the view model
 * constructor in a fixed order. The loader provider yields WishlistFromFootprintLoader, which has
 * its own database, footprint and timeline dependencies, so resolving it may build that chain
 * first.
 */
package com.sysatra.feature.wishlist;

import com.sysatra.core.network.SysaTraRepository;
import com.sysatra.feature.common.PlaceCoverageStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WishlistFromFootprintViewModel_Factory implements Factory<WishlistFromFootprintViewModel> {
  private final Provider<WishlistFromFootprintLoader> loaderProvider;

  private final Provider<WishlistCityIndexStore> cityIndexStoreProvider;

  private final Provider<SysaTraRepository> repositoryProvider;

  private final Provider<WishlistMutations> mutationsProvider;

  private final Provider<WishlistDraftCreditLedger> creditLedgerProvider;

  private final Provider<PlaceCoverageStore> placeCoverageStoreProvider;

  /**
   * Private, so the graph obtains factories only through create().
   */
  private WishlistFromFootprintViewModel_Factory(Provider<WishlistFromFootprintLoader> loaderProvider,
      Provider<WishlistCityIndexStore> cityIndexStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistMutations> mutationsProvider,
      Provider<WishlistDraftCreditLedger> creditLedgerProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider) {
    this.loaderProvider = loaderProvider;
    this.cityIndexStoreProvider = cityIndexStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.mutationsProvider = mutationsProvider;
    this.creditLedgerProvider = creditLedgerProvider;
    this.placeCoverageStoreProvider = placeCoverageStoreProvider;
  }

  @Override
  public WishlistFromFootprintViewModel get() {
    // Every call resolves all six providers and yields a new view model. The argument order must
    // track the constructor's parameter order.
    return newInstance(loaderProvider.get(), cityIndexStoreProvider.get(), repositoryProvider.get(), mutationsProvider.get(), creditLedgerProvider.get(), placeCoverageStoreProvider.get());
  }

  /**
   * Returns a new factory on each call. The factory holds only the providers, so no dependency is
   * resolved until get().
   */
  public static WishlistFromFootprintViewModel_Factory create(
      Provider<WishlistFromFootprintLoader> loaderProvider,
      Provider<WishlistCityIndexStore> cityIndexStoreProvider,
      Provider<SysaTraRepository> repositoryProvider,
      Provider<WishlistMutations> mutationsProvider,
      Provider<WishlistDraftCreditLedger> creditLedgerProvider,
      Provider<PlaceCoverageStore> placeCoverageStoreProvider) {
    return new WishlistFromFootprintViewModel_Factory(loaderProvider, cityIndexStoreProvider, repositoryProvider, mutationsProvider, creditLedgerProvider, placeCoverageStoreProvider);
  }

  /**
   * Constructs the view model directly from resolved dependencies, skipping the providers
   * entirely.
   */
  public static WishlistFromFootprintViewModel newInstance(WishlistFromFootprintLoader loader,
      WishlistCityIndexStore cityIndexStore, SysaTraRepository repository,
      WishlistMutations mutations, WishlistDraftCreditLedger creditLedger,
      PlaceCoverageStore placeCoverageStore) {
    return new WishlistFromFootprintViewModel(loader, cityIndexStore, repository, mutations, creditLedger, placeCoverageStore);
  }
}
